/*
 * Serializable record of a device name, category id and fixed amount, all strings. They are set by
 * the single constructor and can be replaced through setters, and there is no no-arg constructor.
 */
package com.gallenex.mymohid.mohiddataconnector.datamodel;

import java.io.Serializable;

public class MTAPDeviceInfo implements Serializable {

    private String deviceName;

    public String getFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(String fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    private String mTAPCatId;
    /**
     * Stored as text without parsing, so an amount like "10.00" is returned exactly as passed.
     */
    private String fixedAmount;

    public MTAPDeviceInfo(String deviceName, String mTAPCatId, String fixedAmount) {
        this.deviceName = deviceName;

        this.mTAPCatId = mTAPCatId;
        this.fixedAmount = fixedAmount;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }



    public String getmTAPCatId() {
        return mTAPCatId;
    }

    public void setmTAPCatId(String mTAPCatId) {
        this.mTAPCatId = mTAPCatId;
    }
}
