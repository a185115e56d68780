/*
 * Drives two SDK mechanisms directly: a subscriber that adds and removes subscribers while
 * handling events sent from a background thread, and an MMXBLEService fed a header packet and 200
 * single-byte packets whose reassembled message reaches the adapter.
 */
package com.syvivia.mobile.android.mtusdk.mmx

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvivia.mobile.android.mtusdk.BaseData
import com.syvivia.mobile.android.mtusdk.EventPublisher
import com.syvivia.mobile.android.mtusdk.EventType
import com.syvivia.mobile.android.mtusdk.IData
import com.syvivia.mobile.android.mtusdk.IEventSubscriber
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** The reader SDK's own rules: event delivery and the BLE link's message reassembly. */
@RunWith(AndroidJUnit4::class)
class SdkRulesTest {
    private class Publisher : EventPublisher() {
        fun send(text: String) = sendEvent(EventType.DisplayMessage, BaseData(text))
    }

    @Test fun subscribersMayJoinOrLeaveDuringAnEvent() {
        val publisher = Publisher()
        val heard = mutableListOf<String>()
        val late = IEventSubscriber { _, data -> heard += "late ${data.StringValue()}" }
        publisher.addSubscriber(object : IEventSubscriber {
            override fun OnEvent(eventType: EventType, eventData: IData) {
                heard += "first ${eventData.StringValue()}"
                if (eventData.StringValue() == "AA") publisher.addSubscriber(late)
                if (eventData.StringValue() == "BB") publisher.removeSubscriber(this)
            }
        })
        // Delivery runs on a daemon thread joined with a timeout, so a deadlock or endless loop
        // fails the test instead of hanging the run.
        val delivery = Thread { for (text in listOf("AA", "BB", "CC")) publisher.send(text) }
        delivery.isDaemon = true
        delivery.start()
        delivery.join(10_000)
        assertFalse(delivery.isAlive)                  // delivery ends
        // AA reaches only the first subscriber, since late joins during it; BB reaches first,
        // which then leaves, and late; CC reaches late alone.
        assertEquals(listOf("first AA", "first BB", "late BB", "late CC"), heard)
    }

    @Test fun messageOfMoreThan128PacketsIsReassembled() {
        val service = MMXBLEService()
        var received: ByteArray? = null
        service.initialize(ApplicationProvider.getApplicationContext(), IMMXServiceAdapter { received = it })
        val message = ByteArray(200) { it.toByte() }
        service.processData(byteArrayOf(5, 0, 1, 0, 0, 0, 200.toByte()))      // counter 5, PDU 0, type, length 200
        // PDU numbers above 127 wrap to negative bytes, e.g. 200.toByte() is -56, so reassembly
        // has to read the PDU byte as unsigned.
        for (pdu in 1..200) service.processData(byteArrayOf(5, pdu.toByte(), message[pdu - 1]))
        assertArrayEquals(message, received)
    }
}
