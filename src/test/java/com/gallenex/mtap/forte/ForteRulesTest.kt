/*
 * Checks the tag-data helpers, each test after Hub.reset(): hex text to and from bytes, picking
 * NDEF messages out of a tag's TLV area, and a list of records built into a TLV message that
 * parses back to the same records.
 */
package com.gallenex.mtap.forte

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallenex.mtap.Hub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ForteRulesTest {
    @Before fun setUp() = Hub.reset()

    @Test fun hexConversion() {
        assertEquals("00FF0A", MTParser.getHexString(byteArrayOf(0, -1, 10)))
        assertNull(MTParser.getHexString(null))
        assertArrayEquals(byteArrayOf(0, -1, 10), MTParser.getByteArrayFromHexString("00ff0A"))
        for (bad in listOf(null, "ABC", "0G")) assertNull(MTParser.getByteArrayFromHexString(bad))
    }

    @Test fun ndefMessagesAreThe03BlocksBeforeTheEnd() {
        // 300 bytes is more than one length byte can give, so this message uses the three-byte
        // length form FF 01 2C (0x012C = 300).
        val long = "AB".repeat(300)
        // padding, a lock control block, two messages (the second with a three-byte length), end, one past it
        val area = "00" + "0103A01044" + "0302D1D2" + "03FF012C" + long + "FE" + "0301AA"
        // Only type 03 blocks are returned: 00 is skipped, the 01 block of length 3 is stepped
        // over, and FE stops the scan, so 03 01 AA after it is left out.
        assertEquals(listOf("D1D2", long), MTNdef.getNDEFMessages(area))
        assertEquals(emptyList<String>(), MTNdef.getNDEFMessages("0305AABB"))   // cut short
        assertEquals(emptyList<String>(), MTNdef.getNDEFMessages("XYZ"))
    }

    @Test fun builtMessageParsesBackToItsRecords() {
        val text = MTNdefRecord.createTextRecord(byteArrayOf(2) + "en".toByteArray() + "Salaam".toByteArray())
        val wide = MTNdefRecord.createTextRecord(byteArrayOf(0x82.toByte()) + "en".toByteArray() + "Hi".toByteArray(Charsets.UTF_16))
        val uri = MTNdefRecord.createUriRecord(byteArrayOf(4) + "example.org".toByteArray())
        // A 300-byte payload is too long for a one-byte payload length, so this record, and the
        // message holding it, take the long length forms.
        val big = MTNdefRecord(MTNdefRecord.TNF_EXTERNAL_TYPE, "a:b".toByteArray(), byteArrayOf(1), ByteArray(300) { it.toByte() })
        val tlv = MTNdef.BuildNDEFMessage(listOf(text, wide, uri, big))
        val message = MTParser.getByteArrayFromHexString(MTNdef.getNDEFMessages(MTParser.getHexString(tlv)).single())

        val records = MTNdef.Parse(message)
        assertEquals(listOf("Salaam", "Hi"), records.take(2).map { assertTrue(it.isText()); it.textString })
        assertTrue(records[2].isUri())
        assertEquals("https://example.org", records[2].uriString)
        assertTrue(records[3].isExternalType() && !records[3].isWellKnownType())
        assertArrayEquals(big.Payload, records[3].Payload)
        assertArrayEquals(big.Id, records[3].Id)
        assertThrows(Exception::class.java) { MTNdef.Parse(message.copyOf(message.size - 1)) }
    }
}
