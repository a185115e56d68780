// Stand-in for the card reader SDK: asks a reader for a PIN.
package com.syvivia.mobile.android.mtusdk;

public class PINRequest {
    private String mPAN = "";
    private byte mPINMode;
    private byte mFormat;

    public void setPAN(String pan) { mPAN = pan; }

    public void setPINMode(byte mode) { mPINMode = mode; }

    public void setFormat(byte format) { mFormat = format; }
}
