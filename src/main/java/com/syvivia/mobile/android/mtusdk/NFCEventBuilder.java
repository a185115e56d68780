/*
 * Converts between event strings of the form "name" or "name,detail" and NFCEvent values.
 * GetEventValue maps the part before the first comma to an enum value, GetDetail returns the part
 * after it, and GetString maps an enum value back to its name. All three share the public static
 * name strings below, so a value turned into a string by GetString parses back to the same value.
 */
package com.syvivia.mobile.android.mtusdk;

/**
 * NFCEventBuilder class
 */
public class NFCEventBuilder {
    /**
     * These names are public and not final; reassigning one changes both what GetEventValue
     * accepts and what GetString produces.
     */
    public static String NFC_MIFARE_ULTRALIGHT = "nfc_mifare_ultralight";
    public static String MIFARE_CLASSIC_1K = "mifare_classic_1k";
    public static String MIFARE_CLASSIC_4K = "mifare_classic_4k";
    public static String MIFARE_DESFIRE = "mifare_desfire";

    public static String TAG_REMOVED = "tag_removed";
    public static String FAILED = "failed";
    public static String IO_FAILED = "io_failed";
    public static String AUTHENTICATION_FAILED = "authentication_failed";
    /**
     * GetEventValue
     * @param EventValue String value
     * @return NFCEvent
     */
    public static NFCEvent GetEventValue(String EventValue) {
        // Any name that matches none of the constants yields None.
        NFCEvent nfcEvent = NFCEvent.None;
        String value = EventValue;
        // Handle the situation where EventValue contains a comma
        if (EventValue.contains(",")) {
            String[] values = EventValue.split(",");
            // A lone "," splits into an empty array, so value stays "," and the result is None.
            if (values.length > 0)
                value = values[0];
        }
        try {
            // Matching ignores case, so "TAG_REMOVED,x" gives TagRemoved.
            if (value != null && value.equalsIgnoreCase(NFC_MIFARE_ULTRALIGHT))
                nfcEvent = NFCEvent.NFCMifareUltralight;
            else if (value != null && value.equalsIgnoreCase(MIFARE_CLASSIC_1K))
                nfcEvent = NFCEvent.MifareClassic1K;
            else if (value != null && value.equalsIgnoreCase(MIFARE_CLASSIC_4K))
                nfcEvent = NFCEvent.MifareClassic4K;
            else if (value != null && value.equalsIgnoreCase(MIFARE_DESFIRE))
                nfcEvent = NFCEvent.MifareDESFire;
            else if (value != null && value.equalsIgnoreCase(TAG_REMOVED))
                nfcEvent = NFCEvent.TagRemoved;
            else if (value != null && value.equalsIgnoreCase(FAILED))
                nfcEvent = NFCEvent.Failed;
            else if (value != null && value.equalsIgnoreCase(IO_FAILED))
                nfcEvent = NFCEvent.IOFailed;
            else if (value != null && value.equalsIgnoreCase(AUTHENTICATION_FAILED))
                nfcEvent = NFCEvent.AuthenticationFailed;
        } catch (Exception e) {
        }
        return nfcEvent;
    }
    /**
     * GetDetail
     * @param EventValue string value
     * @return string
     */
    public static String GetDetail(String EventValue) {
        // Handle the situation where EventValue contains a comma
        if (EventValue.contains(",")) {
            String[] values = EventValue.split(",");
            // Only the second field is returned: "failed,a,b" gives "a".
            if (values.length > 1)
                return values[1];
        }
        // Also reached for "failed," because split drops trailing empty strings and leaves one
        // field.
        return "";
    }
    /**
     * GetString
     * @param nfcEvent NFCEvent
     * @return string
     */
    public static String GetString(NFCEvent nfcEvent) {
        // None and any unlisted value give an empty string, which GetEventValue maps back to None.
        String eventString = "";
        switch (nfcEvent) {
            case NFCMifareUltralight:
                eventString = NFC_MIFARE_ULTRALIGHT;
                break;
            case MifareClassic1K:
                eventString = MIFARE_CLASSIC_1K;
                break;
            case MifareClassic4K:
                eventString = MIFARE_CLASSIC_4K;
                break;
            case MifareDESFire:
                eventString = MIFARE_DESFIRE;
                break;
            case TagRemoved:
                eventString = TAG_REMOVED;
                break;
            case Failed:
                eventString = FAILED;
                break;
            case IOFailed:
                eventString = IO_FAILED;
                break;
            case AuthenticationFailed:
                eventString = AUTHENTICATION_FAILED;
                break;
            default:
                break;
        }
        return eventString;
    }
}
