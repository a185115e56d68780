// Stand-in for the card reader SDK: reads NFC replies. The stand-in reader hands them over in the clear: a tag command's
// reply as is, an APDU's reply as its data followed by the two status bytes (SW1 SW2).
package com.syvivia.mobile.android.mtusdk.mms;

import com.syvivia.mobile.android.mtusdk.NFCData;
import com.syvivia.mobile.android.mtusdk.NFCRAPDUData;

import java.util.Arrays;

public class MMSAPI {
    public static NFCData getNFCData(byte[] data) {
        return data == null ? null : new NFCData(data, false);
    }

    public static NFCRAPDUData getNFCRAPDUData(byte[] data) {
        if (data == null || data.length < 2) return null;
        int n = data.length - 2;
        return new NFCRAPDUData(Arrays.copyOfRange(data, n, data.length), Arrays.copyOfRange(data, 0, n), false);
    }
}
