package com.gallenex.mtap.forte;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// One NDEF record: TNF (type name format), type, id and payload.
public class MTNdefRecord {
    public static final byte TNF_WELL_KNOWN = 0x01;
    public static final byte TNF_EXTERNAL_TYPE = 0x04;

    // NFC Forum URI record prefixes, by the code in the payload's first byte.
    public static final String[] URI_MAP = {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
            "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
            "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
            "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"
    };

    public byte TNF;
    public byte[] Type;
    public byte[] Id;
    public byte[] Payload;

    public MTNdefRecord(byte tnf, byte[] type, byte[] id, byte[] payload) {
        TNF = tnf;
        Type = type;
        Id = id;
        Payload = payload;
    }

    // payload: status byte (bit 7 set for UTF-16, low 6 bits the language code length), language, text
    public static MTNdefRecord createTextRecord(byte[] payload) {
        return new MTNdefRecord(TNF_WELL_KNOWN, new byte[] { 'T' }, new byte[0], payload);
    }

    // payload: URI_MAP code, then the rest of the URI
    public static MTNdefRecord createUriRecord(byte[] payload) {
        return new MTNdefRecord(TNF_WELL_KNOWN, new byte[] { 'U' }, new byte[0], payload);
    }

    public boolean isWellKnownType() { return TNF == TNF_WELL_KNOWN; }

    public boolean isExternalType() { return TNF == TNF_EXTERNAL_TYPE; }

    /**
     * Types are compared by content, so a record parsed from a tag with type 'U' matches.
     */
    public boolean isUri() { return isWellKnownType() && Arrays.equals(Type, new byte[] { 'U' }); }

    public boolean isText() { return isWellKnownType() && Arrays.equals(Type, new byte[] { 'T' }); }

    public String getUriString() {
        int code = Payload[0] & 0xFF;
        String prefix = code < URI_MAP.length ? URI_MAP[code] : "";
        return prefix + new String(Payload, 1, Payload.length - 1, StandardCharsets.UTF_8);
    }

    public String getTextString() {
        // Bit 6 is masked off along with the language length. Example: 02 'e' 'n' 'H' 'i' gives
        // "Hi". UTF_16 reads a byte-order mark if present, else big-endian.
        int languageLength = Payload[0] & 0x3F;
        Charset charset = (Payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        return new String(Payload, 1 + languageLength, Payload.length - 1 - languageLength, charset);
    }
}
