// Stand-in for the card reader SDK: event and command data; bytes read as upper-case hex, and text given as hex reads as its bytes.
package com.syvivia.mobile.android.mtusdk;

import com.syvivia.mobile.android.mtusdk.common.TLVParser;

public class BaseData implements IData {
    private final byte[] mData;
    private final String mValue;

    public BaseData(byte[] data) {
        mData = data;
        mValue = TLVParser.getHexString(data);
    }

    public BaseData(String value) {
        mValue = value;
        mData = TLVParser.getByteArrayFromHexString(value);
    }

    public byte[] ByteArray() { return mData; }

    public String StringValue() { return mValue; }

    public IData Clone() { return new BaseData(mValue); }
}
