// Stand-in for the card reader SDK: what a transport hands a whole received message to.
package com.syvivia.mobile.android.mtusdk.mmx;

public interface IMMXServiceAdapter {
    void OnDataReceived(byte[] data);
}
