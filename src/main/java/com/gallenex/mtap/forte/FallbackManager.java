package com.gallenex.mtap.forte;

import com.syvivia.mobile.android.mtusdk.EventType;
import com.syvivia.mobile.android.mtusdk.IData;
import com.syvivia.mobile.android.mtusdk.PaymentMethod;
import com.syvivia.mobile.android.mtusdk.Transaction;
import com.syvivia.mobile.android.mtusdk.TransactionStatus;
import com.syvivia.mobile.android.mtusdk.TransactionStatusBuilder;

import java.util.List;

// Watches a transaction's status events and asks the adapter for the next way to read the card:
// after contactless the chip, after the chip a swipe, after a swipe another swipe.
public class FallbackManager {
    private final IFallbackAdapter mAdapter;
    private final Transaction mTransaction;

    public FallbackManager(IFallbackAdapter adapter, Transaction transaction) {
        mAdapter = adapter;
        mTransaction = transaction;
    }

    /**
     * Events other than TransactionStatus are ignored, and so are statuses other than the two
     * below.
     */
    public void OnEvent(EventType eventType, IData data) {
        if (eventType != EventType.TransactionStatus) return;

        TransactionStatus status = TransactionStatusBuilder.GetStatusCode(data.StringValue());
        if (status == TransactionStatus.SignatureCaptureRequested) {
            mAdapter.OnSignatureCaptureRequested();
        } else if (status == TransactionStatus.TryAnotherInterface) {
            List<PaymentMethod> methods = mTransaction.PaymentMethods();
            // Contact is checked first, so a transaction offering both contact and contactless is
            // sent to the swipe reader, not the chip.
            if (methods.contains(PaymentMethod.Contact)) {
                mAdapter.OnUseMSR();
            } else if (methods.contains(PaymentMethod.Contactless)) {
                mAdapter.OnUseChipReader();
            } else {
                mAdapter.OnTryAgain();
            }
        }
    }
}
