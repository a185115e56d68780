package com.syvivia.mobile.android.mtusdk;

import com.syvivia.mobile.android.mtusdk.mms.MMSAPI;

/**
 * NFCDataBuilder class
 */
public class NFCDataBuilder {
    /**
     * GetNFCData
     * @param deviceType DeviceType
     * @param nfcData byte array
     * @return NFCData
     */
    public static NFCData GetNFCData(DeviceType deviceType, byte[] nfcData) {
        // Throws NullPointerException when deviceType is null, because switching on an enum reads
        // its ordinal.
        switch (deviceType) {
            case MMS:
                return MMSAPI.getNFCData(nfcData);
            // Device types other than MMS have no NFC parser, so callers must handle null.
            default:
                return null;
        }
    }
    /**
     * GetNFCRAPDUData
     * @param deviceType DeviceType
     * @param nfcData byte array
     * @return NFCRAPDUData (NFCRAPDUData)
     */
    public static NFCRAPDUData GetNFCRAPDUData(DeviceType deviceType, byte[] nfcData) {
        // Same null and unsupported-type rules as GetNFCData.
        switch (deviceType) {
            case MMS:
                return MMSAPI.getNFCRAPDUData(nfcData);
            default:
                return null;
        }
    }

}
