// Stand-in for the card reader SDK: a choice a reader asks the host to make. Data: type (1 byte), timeout in seconds (1 byte),
// then the title and each selection as text, each ended by a 0 byte.
package com.syvivia.mobile.android.mtusdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class InputRequest {
    public static final int INPUT_TYPE_LANGUAGE = 1;

    protected int mType;
    protected long mTimeout;
    protected String mTitle = "";
    protected List<String> mSelectionList = new ArrayList<>();

    public InputRequest() { }

    public InputRequest(byte[] inData) {
        init(inData);
    }

    public void init(byte[] inData) {
        if (inData == null || inData.length < 2) return;
        mType = inData[0];
        mTimeout = inData[1] & 0xFF;
        String[] texts = new String(inData, 2, inData.length - 2, StandardCharsets.UTF_8).split("\0");
        mTitle = texts[0];
        for (int i = 1; i < texts.length; i++) mSelectionList.add(texts[i]);
    }

    public int Type() { return mType; }

    public long Timeout() { return mTimeout; }

    public String Title() { return mTitle; }

    public List<String> SelectionList() { return mSelectionList; }
}
