// Stand-in for the card reader SDK: reads PINData event bytes.
package com.syvivia.mobile.android.mtusdk;

public class PINDataBuilder {
    public static PINData GetPINData(DeviceType deviceType, byte[] data) {
        return deviceType == DeviceType.MMS && data != null ? new PINData(data) : null;
    }
}
