// Stand-in for the card reader SDK: what a reader is armed with.
package com.syvivia.mobile.android.mtusdk;

public interface ITransaction {
    String Amount();
}
