package com.syvivia.mobile.android.mtusdk;

import java.util.List;

/**
 * The Device List Callback Interface for the devices found on search
 */
public interface IDeviceListCallback {

    /**
     * Returns a List of IDevice objects
     * @param devices List of IDevice
     */
    void OnDeviceList(List<IDevice> devices);
}
