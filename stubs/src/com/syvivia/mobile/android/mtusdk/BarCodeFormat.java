// Stand-in for the card reader SDK: how bar code data is given.
package com.syvivia.mobile.android.mtusdk;

public enum BarCodeFormat {
    BLOB
}
