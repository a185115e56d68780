// Stand-in for the card reader SDK: result of a reader operation.
package com.syvivia.mobile.android.mtusdk;

public enum StatusCode {
    SUCCESS,
    UNAVAILABLE
}
