package com.syvivia.mobile.android.mtusdk;

/**
 * NFCEvent enum
 */
public enum NFCEvent {
    /**
     * None
     */
    None,
    /**
     * NFCMifareUltralight
     */
    NFCMifareUltralight,
    /**
     * MifareClassic1K
     */
    MifareClassic1K,
    /**
     * MifareClassic4K
     */
    MifareClassic4K,
    /**
     * MifareDESFire
     */
    MifareDESFire,
    /**
     * TagRemoved
     */
    TagRemoved,
    /**
     * Failed
     */
    Failed,
    /**
     * IOFailed
     */
    IOFailed,
    /**
     * AuthenticationFailed
     */
    AuthenticationFailed
}
