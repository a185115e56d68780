// Stand-in for the card reader SDK: a PIN block a reader returns.
package com.syvivia.mobile.android.mtusdk;

public class PINData {
    private final byte[] mData;

    public PINData(byte[] data) {
        mData = data;
    }
}
