/*
 * Converts between a tag's raw data area and NDEF records. getNDEFMessages walks the TLV blocks of
 * a hex dump and returns each NDEF message body as hex. Parse splits such a body into MTNdefRecord
 * objects. BuildNDEFMessage does the reverse: it packs records into a message and wraps them in
 * one TLV block, ready to write. Hex conversion in both directions goes through MTParser.
 */
package com.gallenex.mtap.forte;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// NDEF messages on a tag: TLV blocks in the tag's data area (03 = NDEF message, FE = end, 00 = padding),
// each message a run of records.
public class MTNdef {
    // The NDEF messages (hex) in the data area given as hex.
    public static List<String> getNDEFMessages(String hex) {
        List<String> messages = new ArrayList<>();
        byte[] data = MTParser.getByteArrayFromHexString(hex);
        if (data == null) return messages;

        int i = 0;
        // Each pass reads one TLV, a tag byte and then a length. A missing length, a block running
        // past the end, or the end tag stops the walk and returns what was found so far. Bad data
        // therefore never throws here.
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if (tag == 0x00) continue;
            if (tag == 0xFE || i >= data.length) break;
            int len = data[i++] & 0xFF;
            // A length byte of FF selects the three-byte form, where the next two bytes are a
            // big-endian length. For example, FF 01 2C gives 300.
            if (len == 0xFF) {
                if (i + 2 > data.length) break;
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > data.length) break;
            // Only message blocks are kept. Any other tag is stepped over by its length.
            if (tag == 0x03) messages.add(MTParser.getHexString(Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return messages;
    }

    // The records of a raw NDEF message; a message cut short throws.
    public static List<MTNdefRecord> Parse(byte[] message) {
        List<MTNdefRecord> records = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(message);
        while (buffer.hasRemaining()) {
            byte header = buffer.get();
            int typeLength = buffer.get() & 0xFF;
            // The short-record flag 0x10 picks a one-byte payload length; otherwise the length is
            // a four-byte big-endian int. The 0x08 flag says an id-length byte follows.
            int payloadLength = (header & 0x10) != 0 ? buffer.get() & 0xFF : buffer.getInt();
            int idLength = (header & 0x08) != 0 ? buffer.get() & 0xFF : 0;
            byte[] type = new byte[typeLength];
            byte[] id = new byte[idLength];
            byte[] payload = new byte[payloadLength];
            // Type, id and payload follow in that order. Only the low three header bits, the TNF,
            // are kept on the record.
            buffer.get(type).get(id).get(payload);
            records.add(new MTNdefRecord((byte) (header & 0x07), type, id, payload));
            if ((header & 0x40) != 0) break; // message end
        }
        return records;
    }

    // The records as one NDEF message in a 03 TLV block.
    public static byte[] BuildNDEFMessage(List<MTNdefRecord> records) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (int k = 0; k < records.size(); k++) {
            MTNdefRecord record = records.get(k);
            int payloadLength = record.Payload.length;
            // Payloads under 256 bytes use the short form with a one-byte length. For example, a
            // 300-byte payload sets no 0x10 and writes 00 00 01 2C.
            boolean shortRecord = payloadLength < 256;
            // The first record gets message-begin (0x80) and the last gets message-end (0x40), so
            // a single record carries both.
            int header = record.TNF
                    | (k == 0 ? 0x80 : 0)
                    | (k == records.size() - 1 ? 0x40 : 0)
                    | (shortRecord ? 0x10 : 0)
                    | (record.Id.length > 0 ? 0x08 : 0);
            message.write(header);
            message.write(record.Type.length);
            if (shortRecord) {
                message.write(payloadLength);
            } else {
                byte[] length = ByteBuffer.allocate(4).putInt(payloadLength).array();
                message.write(length, 0, 4);
            }
            if (record.Id.length > 0) message.write(record.Id.length);
            message.write(record.Type, 0, record.Type.length);
            message.write(record.Id, 0, record.Id.length);
            message.write(record.Payload, 0, payloadLength);
        }

        byte[] body = message.toByteArray();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        // Bodies under 255 bytes get a one-byte length. Longer ones write FF and then two length
        // bytes, high first. ByteArrayOutputStream.write keeps only the low 8 bits of each int, so
        // a 300-byte body writes FF 01 2C.
        if (body.length < 0xFF) {
            tlv.write(body.length);
        } else {
            tlv.write(0xFF);
            tlv.write(body.length >> 8);
            tlv.write(body.length);
        }
        tlv.write(body, 0, body.length);
        return tlv.toByteArray();
    }
}
