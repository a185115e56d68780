// Stand-in for the card reader SDK: a card's preferred language, from its two-letter ISO 639 code.
package com.syvivia.mobile.android.mtusdk;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class EMVLanguage {
    private final String mName;

    private EMVLanguage(String name) {
        mName = name;
    }

    public String getName() { return mName; }

    public static EMVLanguage GetLanguage(byte[] code) {
        if (code == null || code.length != 2) return null;
        String iso = new String(code, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
        String name = new Locale(iso).getDisplayLanguage(Locale.ENGLISH);
        return name.isEmpty() || name.equals(iso) ? null : new EMVLanguage(name);
    }
}
