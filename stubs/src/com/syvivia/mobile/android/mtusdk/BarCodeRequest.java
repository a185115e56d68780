// Stand-in for the card reader SDK: a bar code for a reader to show.
package com.syvivia.mobile.android.mtusdk;

public class BarCodeRequest {
    public final BarCodeType Type;
    public final BarCodeFormat Format;
    public final byte[] Data;

    public BarCodeRequest(BarCodeType type, BarCodeFormat format, byte[] data) {
        Type = type;
        Format = format;
        Data = data;
    }
}
