package com.syvivia.mobile.android.mtusdk;

/**
 * Device families named by their short forms; the shown code gives no more meaning for them.
 */
public enum DeviceType
{
    SCRA,
    PPSCRA,
    CMF,
    MMS
}
