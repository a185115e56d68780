// Stand-in for the card reader SDK: asks a reader for a card number, read in the given ways within the timeout (seconds).
package com.syvivia.mobile.android.mtusdk;

import java.util.List;

public class PANRequest {
    private final byte mTimeout;
    private final List<PaymentMethod> mPaymentMethods;

    public PANRequest(byte timeout, List<PaymentMethod> paymentMethods) {
        mTimeout = timeout;
        mPaymentMethods = paymentMethods;
    }
}
