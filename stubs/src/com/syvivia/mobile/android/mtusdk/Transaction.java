// Stand-in for the card reader SDK: what the host asks a reader to take (amount, ways to read the card, options).
package com.syvivia.mobile.android.mtusdk;

import java.util.List;

public class Transaction implements ITransaction {
    private int mTimeout;
    private List<PaymentMethod> mPaymentMethods;
    private String mAmount = "";
    private String mCashBack = "";
    private boolean mQuickChip;
    private boolean mEMVOnly;
    private int mTransactionType;
    private byte[] mCurrencyCode;
    private boolean mPreventMSRSignatureForCardWithICC;
    private boolean mDisplayAmountForQuickChip = true;
    private VASMode mAppleVASMode;
    private VASProtocol mAppleVASProtocol;

    public Transaction() { }

    public Transaction(int timeout, List<PaymentMethod> paymentMethods, String amount, String cashBack,
                       boolean quickChip, boolean emvOnly, int transactionType) {
        mTimeout = timeout;
        mPaymentMethods = paymentMethods;
        mAmount = amount;
        mCashBack = cashBack;
        mQuickChip = quickChip;
        mEMVOnly = emvOnly;
        mTransactionType = transactionType;
    }

    public String Amount() { return mAmount; }

    public List<PaymentMethod> PaymentMethods() { return mPaymentMethods; }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) { mPaymentMethods = paymentMethods; }

    public void setQuickChip(boolean quickChip) { mQuickChip = quickChip; }

    public void setCurrencyCode(byte[] currencyCode) { mCurrencyCode = currencyCode; }

    public void setPreventMSRSignatureForCardWithICC(boolean prevent) { mPreventMSRSignatureForCardWithICC = prevent; }

    public boolean isDisplayAmountForQuickChip() { return mDisplayAmountForQuickChip; }

    public void setDisplayAmountForQuickChip(boolean display) { mDisplayAmountForQuickChip = display; }

    public VASMode getAppleVASMode() { return mAppleVASMode; }

    public void setAppleVASMode(VASMode mode) { mAppleVASMode = mode; }

    public VASProtocol getAppleVASProtocol() { return mAppleVASProtocol; }

    public void setAppleVASProtocol(VASProtocol protocol) { mAppleVASProtocol = protocol; }
}
