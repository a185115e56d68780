// Stand-in for the card reader SDK: hex text and BER-TLV parsing.
package com.syvivia.mobile.android.mtusdk.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVParser {
    public static String getHexString(byte[] data) {
        if (data == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // null unless the text is an even number of hex digits
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            data[i] = (byte) (hi * 16 + lo);
        }
        return data;
    }

    // The items one after another in data; null if data is not well-formed TLV.
    public static List<TLVObject> parseTLVByteArray(byte[] data) {
        List<TLVObject> list = new ArrayList<>();
        try {
            int i = 0;
            while (i < data.length) {
                int start = i;
                if ((data[i++] & 0x1F) == 0x1F) {
                    while ((data[i++] & 0x80) != 0) { }
                }
                byte[] tag = Arrays.copyOfRange(data, start, i);
                int len = data[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    while (n-- > 0) len = (len << 8) | (data[i++] & 0xFF);
                }
                if (len < 0 || i + len > data.length) return null;
                list.add(new TLVObject(tag, Arrays.copyOfRange(data, i, i + len)));
                i += len;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return list;
    }

    public static TLVObject findFromListByTagHexString(List<TLVObject> list, String tag) {
        for (TLVObject item : list) {
            if (item.getTagHexString().equalsIgnoreCase(tag)) return item;
        }
        return null;
    }
}
