// Stand-in for the card reader SDK: transaction progress a reader reports; its text is the name in lower case with words joined by
// "_" (e.g. "try_another_interface"), optionally followed by ",detail".
package com.syvivia.mobile.android.mtusdk;

public enum TransactionStatus {
    NoStatus,
    TransactionStartedFromDevice,
    TransactionStartedFromDeviceQuickChip,
    TryAnotherInterface,
    SignatureCaptureRequested
}
