package com.gallenex.mtap.forte;

public class MTParser {
    // Upper-case hex of the bytes; null for null.
    public static String getHexString(byte[] data) {
        if (data == null) return null;
        StringBuilder sb = new StringBuilder();
        // %02X formats a negative byte as its unsigned value, so -1 gives FF, never FFFFFFFF.
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // The bytes an even count of hex digits stands for; null for anything else.
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Either case is accepted: "0a" and "0A" both give 10. An empty string gives an empty
            // array.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            data[i] = (byte) (hi * 16 + lo);
        }
        return data;
    }
}
