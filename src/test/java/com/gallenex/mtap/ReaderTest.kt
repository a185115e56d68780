/*
 * Tests MTAPService's handling of readers through HomeActivity, with StandInReader devices set up
 * before launch. It covers which readers connect, posting a donation after a card, the selection
 * dialogs, declines, a lost link and the reset alarm. Readers show what the hub did through
 * armedAmount, commands and tunes. What went out shows in the backend's posts and in the
 * mtap/<serial> Firestore documents. Time is driven on the main looper: Hub.idle runs what is due
 * now, idleFor jumps the clock, and waitFor is used where background threads must also run.
 */
package com.gallenex.mtap

import android.app.AlarmManager
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallenex.mtap.forte.MTParser
import com.gallenex.mtap.mtap.MTAPService
import com.syvivia.mobile.android.mtusdk.StandInReader
import com.syvivia.mobile.android.mtusdk.BaseData
import com.syvivia.mobile.android.mtusdk.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The empty compose rule launches nothing; it reads the Compose tree of the HomeActivity that
 * Hub.launch starts.
 */
@RunWith(AndroidJUnit4::class)
class ReaderTest : HubTest() {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter over the service's static map, so each use sees its current contents.
     */
    private val connected get() = MTAPService.connectedDevicesHashMap

    /**
     * fetchSemanticsNodes returns a list without asserting, so this can be polled inside
     * Hub.waitFor.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Serials are passed in lower case, as Hub.register stores the documents.
     */
    private fun field(serial: String, key: String) = Hub.document("mtap/$serial")?.get(key)

    @Test fun onlyRegisteredReadersAreListedAndConnected() {
        // A reader the hub can see but that is neither registered nor listed in the hub's
        // mtap_devices.
        val stranger = "[ DynaFlex II Go] DF II Go-3"
        StandInReader.setUp(listOf(Hub.READER_7, stranger, Hub.READER_9))
        Hub.register("B4C5D6E", Hub.READER_7)
        Hub.register("A1B2C3D", Hub.READER_9)
        Hub.approve(server, listOf("B4C5D6E", "A1B2C3D"))
        val scenario = Hub.launch()
        assertTrue(Hub.waitFor { connected.size == 2 })
        // Hides the cover screen straight through the view model, so the device list shows without
        // entering the key.
        Hub.viewModel(scenario).showCoverScreen.value = false
        assertTrue(Hub.waitFor { shows("Devices Found (2)") && shows(Hub.READER_7) && shows(Hub.READER_9) })
        assertFalse(shows(stranger))
        // No command was ever sent to the unregistered reader.
        assertTrue(StandInReader.get(stranger)!!.commands.isEmpty())
        for (serial in listOf("b4c5d6e", "a1b2c3d")) assertTrue(Hub.waitFor { field(serial, "status") == "connected" })
        assertEquals(Hub.KEY, field("b4c5d6e", "hub_key"))
        for (name in listOf(Hub.READER_7, Hub.READER_9))
            // Each connected reader received the same tune string.
            assertTrue(StandInReader.get(name)!!.tunes.contains("AA008104010318058408180581040FA003E8"))
    }

    @Test fun cardPostsADonationAndRearms() {
        StandInReader.setUp(listOf(Hub.READER_7))
        // Overrides register's default amount of 10, so the arming and the post below can only
        // carry 25.
        Hub.register("B4C5D6E", Hub.READER_7, amount = "25")
        Hub.approve(server, listOf("B4C5D6E"))
        val hvm = Hub.viewModel(Hub.launch())
        val reader = StandInReader.get(Hub.READER_7)!!
        // && short-circuits: the card is presented only once the reader is armed with 25.
        assertTrue(Hub.waitFor { reader.armedAmount == "25" } && Hub.tap(reader))
        assertTrue(Hub.waitFor { hvm.customToastMessage.value.startsWith("Transaction Successful!") })
        val post = server.posts("add_donation").single()
        assertEquals(listOf(Hub.CARD_TYPE, Hub.KSN, "B4C5D6E", Hub.SRE, "25"),
            listOf("card_type", "ksn", "device_sn", "sre_data", "amount").map { post[it] })
        // After a successful donation the reader is armed again with the same amount.
        assertTrue(Hub.waitFor { reader.armedAmount == "25" })

        // a read with only the card type: nothing of the earlier card goes with it
        MTAPService.mtapEmvControllerHashMap[Hub.READER_7]!!.OnEvent(EventType.AuthorizationRequest, BaseData("DFDF52010B"))
        // The second donation is at index 1 of the recorded posts.
        assertTrue(Hub.waitFor { server.posts("add_donation").size == 2 })
        // Card type 0B comes from the event data; ksn, device_sn and sre_data are empty rather
        // than left over from the first card.
        assertEquals(listOf("0B", "", "", "", "25"),
            listOf("card_type", "ksn", "device_sn", "sre_data", "amount").map { server.posts("add_donation")[1][it] })
    }

    @Test fun choicesTheReaderAsksForAreSentBackOrCancelled() {
        val (_, reader) = Hub.launchWithArmedReader(server)
        val controller = MTAPService.mtapEmvControllerHashMap[Hub.READER_7]!!
        // The text's bytes as a hex string, as the reader sends text.
        fun hex(text: String) = MTParser.getHexString(text.toByteArray())
        // The length is the value's byte count as two hex digits, e.g. tlv("4F", "A0000000031010")
        // is "4F07A0000000031010", since 14 hex characters / 2 = 7.
        fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
        // Raises the event, answers the dialog it opens with a list item or, for null, the
        // negative button, and returns the reader's latest command.
        fun answer(type: EventType, data: String, item: Int?): String {
            controller.OnEvent(type, BaseData(data))
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            if (item == null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            else shadowOf(dialog).clickOnItem(item)
            // Runs the click's work on the main looper before the reader's commands are read.
            Hub.idle()
            return reader.commands.last()
        }
        val plain = "021E" + hex("Language\u0000English\u0000Arabic")      // type, 30 s, title, choices
        // The same plain request answered twice: item 1 gives selection 0001, and the negative
        // button gives 0100.
        assertEquals("sendSelection 0001", answer(EventType.InputRequest, plain, 1))
        assertEquals("sendSelection 0100", answer(EventType.InputRequest, plain, null))
        // A BF0C template holding two 61 entries, each with a 4F value and a 50 label; the dialog
        // lists the two labels.
        val apps = "021E" + tlv("BF0C", tlv("61", tlv("4F", "A0000000031010") + tlv("50", hex("VISA"))) +
            tlv("61", tlv("4F", "A0000000041010") + tlv("50", hex("MASTERCARD"))))
        assertEquals("sendSelection 0001", answer(EventType.EnhancedInputRequest, apps, 1))
        // Picking the Cancel item sends the same 0100 as the negative button does for a plain
        // request.
        assertEquals("sendSelection 0100", answer(EventType.EnhancedInputRequest, apps, 2))   // its last item: Cancel
    }

    @Test fun declinedCardFailsAndWelcomeRearms() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        val hvm = Hub.viewModel(scenario)
        assertTrue(reader.decline("DECLINED"))
        // A decline shows the failure toast and the reader is armed again at the registered 10.
        assertTrue(Hub.waitFor { hvm.customToastMessage.value == "Transaction Failed!" && reader.armedAmount == "10" })
        // A declined card posts no donation.
        assertTrue(server.posts("add_donation").isEmpty())
    }

    @Test fun lostLinkNotifiesAndReconnectsAfter12Seconds() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        repeat(2) { scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED) }
        reader.dropLink()
        Hub.idle()
        // 11.8 s, just short of the 12 s the test name gives, so the reader must still be absent
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11800))
        assertFalse(connected.containsKey(Hub.READER_7))
        // waitFor's further 100 ms steps carry the clock past 12 s, where the reconnect and
        // re-arming are expected.
        assertTrue(Hub.waitFor { connected.containsKey(Hub.READER_7) && reader.armedAmount != null })
        assertTrue(Hub.waitFor { server.posts("send_device_update").isNotEmpty() })
        // The notice names the reader in brackets, and exactly one is posted.
        assertEquals("mTAP device disconnected [${Hub.READER_7}]", server.posts("send_device_update").single()["message_body"])
        // The reader's Firestore document is flagged as well.
        assertEquals("Y", field("b4c5d6e", "send_push_notification"))
    }

    @Test fun resetAlarmResetsWithoutCountingADisconnection() {
        val (_, reader) = Hub.launchWithArmedReader(server)
        val alarms = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(AlarmManager::class.java))
        // The next alarm scheduled after launch is taken as the reset alarm and fired at once.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        Hub.idle()
        assertTrue(reader.commands.contains("deviceReset"))
        // The reset drops the reader from connected straight away, yet the disconnection counter
        // stays at 0.
        assertFalse(connected.containsKey(Hub.READER_7))
        assertEquals(0, MTAPService.registeredDevicesHashMap[Hub.READER_7]!!.disconnectionCounter)
        assertTrue(Hub.waitFor { connected.containsKey(Hub.READER_7) })
        // Unlike a lost link, a reset posts no device update.
        assertTrue(server.posts("send_device_update").isEmpty())
    }
}
