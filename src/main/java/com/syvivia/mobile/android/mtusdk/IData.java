package com.syvivia.mobile.android.mtusdk;

/**
 * IData interface
 */
public interface IData {
    /**
     * ByteArray
     * @return byte array
     */
    byte[] ByteArray();

    /**
     * StringValue
     * @return String value
     */
    String StringValue();

    /**
     * Clone
     * @return IData
     */
    IData Clone();
}
