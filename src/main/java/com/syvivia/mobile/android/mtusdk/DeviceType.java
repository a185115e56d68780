package com.syvivia.mobile.android.mtusdk;

/**
 * Device families named by their short forms.
 */
public enum DeviceType
{
    SCRA,
    PPSCRA,
    CMF,
    MMS
}
