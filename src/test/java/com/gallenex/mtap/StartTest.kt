/*
 * Launches the hub and checks its unregistered state: the QR registration prompt and the device id
 * are on screen, and Firestore holds the hub's document with authenticated set to false.
 */
package com.gallenex.mtap

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : HubTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun newHubShowsQrLoginAndRegistersUnauthenticated() {
        Hub.launch()
        compose.onNodeWithText("Scan to register this hub").assertExists()
        compose.onNodeWithText(Hub.DEVICE_ID).assertExists()
        assertEquals(false, Hub.document("mhub/${Hub.DEVICE_ID}")?.get("authenticated"))
    }
}
