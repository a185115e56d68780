/*
 * Compose tests that run the hub against the test server from HubTest. They check what backend
 * data and donation replies do to HomeViewModel and to the screen. The Hub helpers approve,
 * launch, tap the reader and poll. shows is true once any node displays the given text.
 */
package com.gallenex.mtap

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendTest : HubTest() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun approvedHubLoadsItsMasjidFromTheServer() {
        Hub.approve(server)
        Hub.launch()
        assertTrue(Hub.waitFor { shows("Masjid An-Noor") })
    }

    @Test fun unknownKeyLoadsNothing() {
        Hub.approve(server, key = "NOPE")
        val hvm = Hub.viewModel(Hub.launch())
        // Polls a condition that never holds, only to give loading time to happen before checking
        // that the name still has its default "Hub".
        Hub.waitFor(3) { false }
        assertEquals("Hub", hvm.masjidName.value)
    }

    @Test fun dataMissingAFieldLoadsNothing() {
        server.data.getJSONObject("info").getJSONObject("masjid_details").remove("m_phone")
        Hub.approve(server)
        val hvm = Hub.viewModel(Hub.launch())
        Hub.waitFor(3) { false }
        assertEquals("Hub", hvm.masjidName.value)
    }

    @Test fun donationRepliesReachTheScreen() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        val hvm = Hub.viewModel(scenario)

        assertTrue(Hub.tap(reader))
        assertTrue(Hub.waitFor { hvm.showTsuQr.value })        // 8: success with a receipt link
        assertEquals("https://receipts.example/annoor/1", hvm.qrTSU.value)
        val post = server.posts("add_donation").single()
        assertEquals("10", post["amount"])
        assertEquals("2", post["category_id"])

        // Changing server.data between taps changes the next reply. Without receipt_link, success
        // shows the message and no QR. With cat_id changed, the donation reports failure.
        val zakat = server.data.getJSONObject("info").getJSONArray("donation_category").getJSONObject(1)
        zakat.remove("receipt_link")
        // Cleared by hand because the QR overlay has no timer. Waiting for armedAmount makes sure
        // the reader is armed again before the next tap.
        hvm.showTsuQr.value = false
        assertTrue(Hub.waitFor { reader.armedAmount != null } && Hub.tap(reader))
        assertTrue(Hub.waitFor { hvm.customToastMessage.value == "Transaction Successful!" })   // 3
        assertFalse(hvm.showTsuQr.value)

        zakat.put("cat_id", "20")
        assertTrue(Hub.waitFor { reader.armedAmount != null } && Hub.tap(reader))
        assertTrue(Hub.waitFor { hvm.customToastMessage.value == "Transaction Failed!" })       // 4
        // All three taps posted a donation, including the one that failed.
        assertEquals(3, server.posts("add_donation").size)
    }

    @Test fun donationWhileTheServerIsDownIsANetworkError() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        val hvm = Hub.viewModel(scenario)
        // Stopping the server before the tap makes the post fail. The server is started again
        // afterwards.
        server.stop()
        assertTrue(Hub.tap(reader))
        assertTrue(Hub.waitFor { hvm.customToastMessage.value == "Network Error!" })        // 5
        server.start()
    }
}
