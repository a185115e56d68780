package com.syvivia.mobile.android.mtusdk;

/**
 * Groups a device's name, model and serial number; the fields are set only in the constructor and
 * there are no setters.
 */
public class DeviceInfo
{
    protected String mName;
    protected String mModel;
    protected String mSerial;

    /**
     * Class Constructor specifying the properties for device information.
     * @param name String object that contains the name for the device.
     * @param model String object that contains the model for the device.
     * @param serial String object that contains the serial number for the device.
     */
    public DeviceInfo(String name, String model, String serial)
    {
        // Arguments are stored without checks, so any getter may return null or an empty string.
        this.mName = name;
        this.mModel = model;
        this.mSerial = serial;
    }

    /**
     * Gets the friendly name for the device.
     * @return A String object that represents the friendly name for the device.
     */
    public String getName()
    {
        return this.mName;
    }

    /**
     * Gets the friendly model of the device.
     * @return A String object that represents the friendly model of the device.
     */
    public String getModel()
    {
        return this.mModel;
    }

    /**
     * Gets the serial number for the device.
     * @return A String object that represents the serial number for the device.
     */
    public String getSerial()
    {
        return this.mSerial;
    }
}
