package com.syvivia.mobile.android.mtusdk;

/**
 * None stands for no event, so callers need not use null.
 */
public enum DeviceEvent
{
    None,
    DeviceResetOccurred,  // a device reset has occurred
    DeviceResetWillOccur, // a device reset is about to occur
    DeviceBondingFailure, // bonding with the device failed
}
