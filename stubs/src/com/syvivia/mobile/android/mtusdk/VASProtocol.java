// Stand-in for the card reader SDK: value-added-service (pass) protocol.
package com.syvivia.mobile.android.mtusdk;

public enum VASProtocol {
    Full
}
