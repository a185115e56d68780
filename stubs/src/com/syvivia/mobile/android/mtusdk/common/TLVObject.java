// Stand-in for the card reader SDK: one BER-TLV item (tag, value; a constructed tag's value holds child items).
package com.syvivia.mobile.android.mtusdk.common;

import java.util.ArrayList;
import java.util.List;

public class TLVObject {
    private final byte[] mTag;
    private final byte[] mValue;

    public TLVObject(byte[] tag, byte[] value) {
        mTag = tag;
        mValue = value;
    }

    public String getTagHexString() { return TLVParser.getHexString(mTag); }

    public byte[] getValueByteArray() { return mValue; }

    public List<TLVObject> getValueTLVObjectList() {
        List<TLVObject> children = (mTag[0] & 0x20) != 0 ? TLVParser.parseTLVByteArray(mValue) : null;
        return children != null ? children : new ArrayList<TLVObject>();
    }

    public TLVObject findChildByTagHexString(String tag) {
        return TLVParser.findFromListByTagHexString(getValueTLVObjectList(), tag);
    }
}
