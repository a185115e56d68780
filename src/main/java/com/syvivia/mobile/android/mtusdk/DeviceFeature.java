package com.syvivia.mobile.android.mtusdk;

/**
 * None stands for no feature; the trailing comma after DisplayMessage is legal Java.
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
