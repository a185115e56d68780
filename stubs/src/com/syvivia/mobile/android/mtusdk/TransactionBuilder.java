// Stand-in for the card reader SDK: builds the list of ways a card may be read.
package com.syvivia.mobile.android.mtusdk;

import java.util.ArrayList;
import java.util.List;

public class TransactionBuilder {
    public static List<PaymentMethod> GetPaymentMethods(boolean msr, boolean contact, boolean contactless, boolean manualEntry) {
        List<PaymentMethod> methods = new ArrayList<>();
        if (msr) methods.add(PaymentMethod.MSR);
        if (contact) methods.add(PaymentMethod.Contact);
        if (contactless) methods.add(PaymentMethod.Contactless);
        if (manualEntry) methods.add(PaymentMethod.ManualEntry);
        return methods;
    }
}
