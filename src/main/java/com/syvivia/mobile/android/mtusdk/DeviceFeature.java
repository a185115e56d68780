package com.syvivia.mobile.android.mtusdk;

/**
 * None stands for no feature.
 */
public enum DeviceFeature
{
    None,
    SignatureCapture,
    PINEntry,
    PANEntry,
    ShowBarCode,
    ScanBarCode,
    DisplayMessage,

}
