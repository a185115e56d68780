// Stand-in for the card reader SDK: reads the TransactionStatus event text.
package com.syvivia.mobile.android.mtusdk;

public class TransactionStatusBuilder {
    public static TransactionStatus GetStatusCode(String value) {
        String name = value.split(",")[0].replace("_", "");
        for (TransactionStatus status : TransactionStatus.values()) {
            if (status.name().equalsIgnoreCase(name)) return status;
        }
        return TransactionStatus.NoStatus;
    }
}
