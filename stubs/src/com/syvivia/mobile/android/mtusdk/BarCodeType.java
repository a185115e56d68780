// Stand-in for the card reader SDK: kinds of bar code a reader can show.
package com.syvivia.mobile.android.mtusdk;

public enum BarCodeType {
    QRCODE
}
