// Stand-in for the card reader SDK: the ways a card may be read.
package com.syvivia.mobile.android.mtusdk;

public enum PaymentMethod {
    MSR,
    Contact,
    Contactless,
    ManualEntry,
    NFC,
    AppleVAS
}
