// Stand-in for the card reader SDK: value-added-service (pass) read mode.
package com.syvivia.mobile.android.mtusdk;

public enum VASMode {
    Single
}
