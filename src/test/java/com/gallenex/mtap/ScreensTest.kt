/*
 * Drives HomeActivity's Compose screens through their semantics: the cover screen's key dialog,
 * the lock button, a device card, checkout and the result overlay. Helpers match nodes by text or
 * content description and click the first clickable match, idling the main looper after each click
 * so its effects land before the next check. Most tests start from launchUnlocked, which launches
 * with READER_7 armed and enters Hub.KEY. Waits for overlays to hide go through the Compose main
 * clock, while Firestore and reader effects are polled with Hub.waitFor.
 */
package com.gallenex.mtap

import android.view.View
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallenex.mtap.mtap.MTAPService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The empty compose rule launches nothing; it reads the Compose tree of the HomeActivity that
 * Hub.launch starts.
 */
@RunWith(AndroidJUnit4::class)
class ScreensTest : HubTest() {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * fetchSemanticsNodes returns a list without asserting, so this can be polled inside
     * Hub.waitFor.
     */
    private fun shows(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun shows(text: String) = shows(hasText(text))
    /**
     * Requiring a click action picks the button rather than bare text, and onFirst takes the first
     * of several matches.
     */
    private fun click(m: SemanticsMatcher) = compose.onAllNodes(m and hasClickAction()).onFirst().performClick().also { Hub.idle() }
    /**
     * Matched by content description, so it does not match the dialog's button that shows the text
     * Unlock.
     */
    private val unlockButton = hasContentDescription("Unlock")
    /**
     * Reads the bar's visibility on the main thread through onActivity.
     */
    private fun barShown(scenario: ActivityScenario<HomeActivity>): Boolean {
        var shown = false
        scenario.onActivity { shown = it.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
        return shown
    }

    /** Types [key] into the key dialog opened from the cover screen and submits it. */
    private fun enterKey(key: String) {
        // The dialog is opened only if not already showing, so a retry after a wrong key reuses
        // the open dialog.
        if (!shows("Enter Hub Key")) click(unlockButton)
        // Clearing first makes the new key replace whatever the field holds.
        compose.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput(key) }
        click(hasText("Unlock"))
    }

    private fun launchUnlocked(): ActivityScenario<HomeActivity> {
        val (scenario, _) = Hub.launchWithArmedReader(server)
        assertTrue(Hub.waitFor { shows(unlockButton) })
        enterKey(Hub.KEY)
        assertTrue(Hub.waitFor { shows(hasText("Devices Found", substring = true)) })
        return scenario
    }

    @Test fun keyDialogRefusesAWrongKeyAndTheHubKeyUnlocks() {
        // No serials are registered, so the list shows no devices.
        Hub.approve(server)
        val scenario = Hub.launch()
        // Waits until loading has ended, so the unlock button is live.
        assertTrue(Hub.waitFor { shows(unlockButton) && !shows("Please Wait") })
        click(unlockButton)
        click(hasText("Close"))
        // A 1-second wait that is expected to fail: Close dismissed the dialog.
        assertFalse(Hub.waitFor(1) { shows("Enter Hub Key") })

        enterKey("WRONG")
        assertTrue(shows("Invalid key"))
        // A wrong key leaves the cover screen up.
        assertTrue(Hub.viewModel(scenario).showCoverScreen.value)
        // Typing again clears the error.
        compose.onNode(hasSetTextAction()).performTextInput("1")
        assertFalse(shows("Invalid key"))

        // The field then holds WRONG1; enterKey clears it before typing the key.
        enterKey(Hub.KEY)
        assertTrue(Hub.waitFor { shows("Devices Found (0)") })
        assertFalse(shows("Enter Hub Key"))
        // Unlocking also shows the bottom navigation bar.
        assertTrue(barShown(scenario))
    }

    @Test fun lockButtonLocksAgainAndTellsFirestore() {
        val scenario = launchUnlocked()
        // Unlocking through the key dialog writes no is_locked field.
        assertNull(Hub.document("mhub/${Hub.DEVICE_ID}")!!["is_locked"])
        compose.onAllNodes(hasClickAction())[0].performClick()     // the header's first button
        assertTrue(Hub.waitFor { shows(unlockButton) })
        // Locking hides the bottom navigation bar again.
        assertFalse(barShown(scenario))
        assertTrue(Hub.waitFor { Hub.document("mhub/${Hub.DEVICE_ID}")!!["is_locked"] == true })
    }

    @Test fun deviceCardDisconnectsAndConnectsItsReader() {
        launchUnlocked()
        assertTrue(shows(Hub.READER_7) && shows("Connected"))
        // hasText matches whole text by default, so Disconnect, Connect and Connected are told
        // apart.
        click(hasText("Disconnect"))
        assertTrue(Hub.waitFor { MTAPService.connectedDevicesHashMap.isEmpty() && shows("Disconnected") })
        click(hasText("Connect"))
        assertTrue(Hub.waitFor { shows("Connected") })
        assertTrue(MTAPService.connectedDevicesHashMap.containsKey(Hub.READER_7))
    }

    @Test fun checkoutCountsPaysAndCancels() {
        val (scenario, reader) = Hub.launchWithArmedReader(server, checkout = true)
        assertTrue(Hub.waitFor { shows("Zakat") && shows("10") })
        click(hasText("-"))
        assertTrue(shows("10"))                                     // never below 1
        click(hasText("+"))
        click(hasText("+"))
        // The count starts at 1, minus keeps it at 1, and two plus make 3; 3 × the fixed 10 = 30.
        assertTrue(shows("30"))

        click(hasText("PAY"))
        assertTrue(Hub.waitFor { shows("Please Tap card or phone on Reader") })
        // PAY arms the reader with the total.
        assertEquals("30", reader.armedAmount)
        click(hasText("Cancel"))
        assertTrue(Hub.waitFor { !shows("Please Tap card or phone on Reader") })
        // Cancel leaves the reader unarmed.
        assertNull(reader.armedAmount)

        click(hasText("PAY"))
        assertTrue(Hub.waitFor { reader.armedAmount != null } && Hub.tap(reader))
        assertTrue(Hub.waitFor { server.posts("add_donation").isNotEmpty() })
        // The donation carries the checkout total, not the reader's fixed amount.
        assertEquals("30", server.posts("add_donation").single()["amount"])

        scenario.onActivity { it.OnMTapDeviceDisconnectClick(reader) }
        assertTrue(Hub.waitFor { MTAPService.connectedDevicesHashMap.isEmpty() })
        click(hasText("PAY"))                                         // no reader: the charge fails
        assertTrue(Hub.waitFor { shows("Transaction Failed!") })
    }

    @Test fun resultOverlayHidesItselfButTheReceiptQrStaysUntilRead() {
        val (_, reader) = Hub.launchWithArmedReader(server)          // category 2: a receipt link
        assertTrue(Hub.tap(reader))
        val qr = hasContentDescription("Receipt QR code")
        assertTrue(Hub.waitFor { shows(qr) })
        // Moves only the Compose clock, 60 s on, and the receipt QR still shows.
        compose.mainClock.advanceTimeBy(60_000)
        assertTrue(shows(qr))
        // Set directly rather than through a helper; the wait below ends once the QR hides.
        Hub.write("mhub/${Hub.DEVICE_ID}", mapOf("command" to "qr_read"), update = true)
        assertTrue(Hub.waitFor { !shows(qr) })

        Hub.write("mtap/b4c5d6e", mapOf("category_id" to "1"), update = true)   // no receipt link
        // The update changes only the category; the tap comes once the reader is armed again.
        assertTrue(Hub.waitFor { reader.armedAmount != null } && Hub.tap(reader))
        assertTrue(Hub.waitFor { shows("Transaction Successful!") })
        // Within 5 s on the Compose clock the result overlay has hidden itself.
        compose.mainClock.advanceTimeBy(5000)
        assertFalse(shows("Transaction Successful!"))
    }
}
