/*
 * Exercises HomeActivity as an administrator would drive it, by changing its Firestore document
 * and the Settings/upgrade document through Hub.write. command() waits until the hub removes the
 * command field, so each test knows a command was handled before it checks the effect. In the
 * upgrade tests a local HttpServer serves the package, the dialogs are AlertDialogs found through
 * ShadowDialog, and started activities are drained from the application shadow's queue. Heartbeats
 * are checked by jumping the main looper's clock in whole minutes.
 */
package com.gallenex.mtap

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.preference.Preference
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.settings.SettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import com.syvivia.mobile.android.mtusdk.StandInReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** HomeActivity run from its Firestore document mhub/<id>: approval, commands, upgrade, heartbeat, settings tab. */
@RunWith(AndroidJUnit4::class)
class RemoteTest : HubTest() {
    private val hub = "mhub/${Hub.DEVICE_ID}"
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun approvalTogglesTheLoginScreenAndAnApprovedHubStartsItsReader() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        val hvm = Hub.viewModel(scenario)
        assertEquals("10", reader.armedAmount)     // its data registered the reader, its service armed it
        assertFalse(hvm.showLoginScreen.value)
        // An update, so the hub's other fields stay as approve wrote them.
        Hub.write(hub, mapOf("authenticated" to false), update = true)
        assertTrue(Hub.waitFor { hvm.showLoginScreen.value })
        Hub.write(hub, mapOf("authenticated" to true, "checkout_mode" to false), update = true)
        assertTrue(Hub.waitFor { !hvm.showLoginScreen.value })
    }

    @Test fun commandsRunAndAreConsumed() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        val hvm = Hub.viewModel(scenario)
        // Checkout mode shows the checkout screen and leaves the reader unarmed; turning it off
        // arms it again at 10.
        Hub.write(hub, mapOf("checkout_mode" to true), update = true)
        assertTrue(Hub.waitFor { hvm.showCheckout.value && reader.armedAmount == null })
        Hub.write(hub, mapOf("checkout_mode" to false), update = true)
        assertTrue(Hub.waitFor { !hvm.showCheckout.value && reader.armedAmount == "10" })

        command("unlock")
        // The cover screen is checked once, after the document shows is_locked false.
        assertTrue(Hub.waitFor { Hub.document(hub)!!["is_locked"] == false } && !hvm.showCoverScreen.value)
        command("lock")
        assertTrue(Hub.waitFor { Hub.document(hub)!!["is_locked"] == true } && hvm.showCoverScreen.value)

        hvm.qrTSU.value = "https://receipts.example/annoor/1"
        hvm.showTsuQr.value = true
        hvm.showCustomToast.value = true
        command("qr_read")
        // command() already waited for the command to be consumed, so its effect is checked at
        // once: both overlays are hidden and the QR value is cleared.
        assertFalse(hvm.showTsuQr.value || hvm.showCustomToast.value)
        assertEquals("", hvm.qrTSU.value)

        disconnect(scenario, reader)
        // Reconnects the reader by its device name.
        command("connect:${Hub.READER_7}")
        assertTrue(Hub.waitFor { reader.armedAmount == "10" })

        // The new list holds both readers so READER_7 stays visible.
        StandInReader.setUp(listOf(Hub.READER_7, Hub.READER_9))     // a second reader, registered to the hub
        Hub.register("A1B2C3D", Hub.READER_9, amount = "5")
        Hub.write(hub, mapOf("mtap_devices" to listOf("B4C5D6E", "A1B2C3D")), update = true)
        // refresh picks up the newly listed serial, connects that reader and arms it with its own
        // amount of 5.
        command("refresh")
        assertTrue(Hub.waitFor { StandInReader.get(Hub.READER_9)!!.armedAmount == "5" })
    }

    @Test fun newerVersionOffersTheUpgradeCancelGoesOnToLoginUpgradeInstalls() {
        // The bytes begin with the ZIP signature that APK files carry; the install check below
        // compares them byte for byte.
        val apk = "PK\u0003\u0004stand-in apk".toByteArray()
        // Any free loopback port; every path returns the same bytes with their exact length.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { o -> o.write(apk) } }
        http.start()
        Hub.write("Settings/upgrade", mapOf("latest_version_mhub_app" to 2,
            "path_mhub" to "http://${http.address.hostString}:${http.address.port}/appupdate.apk"))
        Hub.launch()
        // Cancelling the offered upgrade lets the launch go on to login.
        upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Hub.waitFor { Hub.document(hub) != null })         // checkLogin registered the hub

        // The command brings up the same dialog again, and this time the upgrade is accepted.
        command("upgrade")
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // The assignment inside the lambda keeps the matching intent for the checks below.
        assertTrue(Hub.waitFor { install = started(Intent.ACTION_VIEW); install != null })
        // Stopped once the install has started, so the next upgrade finds no server.
        http.stop(0)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.gallenex.mtap.provider", install!!.data!!.authority)
        // The content URI handed to the installer yields exactly the bytes served.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install!!.data!!)!!.readBytes())

        command("upgrade")                                             // the server is gone: nothing to install
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A short 3-second wait, since no install is expected.
        assertFalse(Hub.waitFor(3) { started(Intent.ACTION_VIEW) != null })
    }

    @Test fun unreadableUpgradeDocumentGoesOnToLogin() {
        // Reading the upgrade document fails, yet login must still go ahead.
        FirebaseFirestore.deniedReads += "Settings/upgrade"
        Hub.launch()
        assertTrue(Hub.waitFor { Hub.document(hub) != null })
        val toasts = ShadowToast.shownToastCount()
        // waitFor(1) with a condition that never holds runs the looper for a full second.
        repeat(2) { command("upgrade"); Hub.waitFor(1) { false } }     // each check logs in again
        assertEquals(toasts + 2, ShadowToast.shownToastCount())        // one check per command
    }

    @Test fun upgradeDocumentWithoutVersionGoesOnToLogin() {
        // A document without latest_version_mhub_app must not stop the login either.
        Hub.write("Settings/upgrade", emptyMap())
        Hub.launch()
        assertTrue(Hub.waitFor { Hub.document(hub) != null })
    }

    @Test fun heartbeatEveryFifteenMinutes() {
        Hub.launch()
        val recent = "$hub/HeartBeats/recent"
        // Hub.document also moves the clock in 100 ms steps while it waits, so each read advances
        // time slightly past the minute marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertNull(Hub.document(recent))
        // Together with the 14 minutes above, this reaches the 15-minute mark of the first
        // heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val first = Hub.document(recent)?.get("last_heartbeat")
        assertNotNull(first)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        // Another 15 minutes gives a new last_heartbeat value.
        assertNotEquals(first, Hub.document(recent)?.get("last_heartbeat"))
    }

    @Test fun settingsTabShowsTheHubAndRunsItsActions() {
        val (scenario, reader) = Hub.launchWithArmedReader(server)
        // The reader is disconnected first, so the armed amount seen after refresh shows that
        // refresh brought it back.
        disconnect(scenario, reader)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        var settings = settings(scenario)
        // The mpm_key preference is titled with the device ID, not a key.
        assertEquals(Hub.DEVICE_ID, settings.pref("mpm_key").title)
        assertTrue(settings.pref("about").title!!.startsWith(version))

        // refresh navigates back to the home destination as well as reconnecting.
        settings.pref("refresh").performClick()
        Hub.idle()
        scenario.onActivity {
            assertEquals(R.id.navigation_home, it.findNavController(R.id.nav_host_fragment_activity_home).currentDestination!!.id)
        }
        assertTrue(Hub.waitFor { reader.armedAmount == "10" })

        // Fetched again, since the navigation to home replaced the settings fragment.
        settings = settings(scenario)
        settings.pref("android_settings").performClick()
        assertNotNull(started(Settings.ACTION_SETTINGS))
        // An empty path; only the dialog's appearance is checked.
        Hub.write("Settings/upgrade", mapOf("latest_version_mhub_app" to 2, "path_mhub" to ""))
        settings.pref("upgrade").performClick()
        upgradeDialog()
    }

    /** Sets mhub/<id>.command as an administrator does and waits until the hub has consumed it. */
    private fun command(command: String) {
        // An update, so the rest of the hub's document stays as it was.
        Hub.write(hub, mapOf("command" to command), update = true)
        // A missing document gives null, which is not false, so the wait goes on until the
        // document exists without a command.
        assertTrue(Hub.waitFor { Hub.document(hub)?.containsKey("command") == false })
    }

    /** The reader disconnected from the device list (no reconnect follows). */
    private fun disconnect(scenario: ActivityScenario<HomeActivity>, reader: StandInReader) {
        // Calls the activity's disconnect handler directly.
        scenario.onActivity { it.OnMTapDeviceDisconnectClick(reader) }
        assertTrue(Hub.waitFor { MTAPService.connectedDevicesHashMap.isEmpty() })
    }

    private fun upgradeDialog(): AlertDialog {
        // as? treats no dialog, or one of another type, as not shown yet and keeps waiting.
        assertTrue(Hub.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The first activity started since the last look whose action is [action]. */
    private fun started(action: String) =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }

    private fun settings(scenario: ActivityScenario<HomeActivity>): SettingsFragment {
        // Selecting the tab navigates to the settings destination once the looper runs.
        scenario.onActivity { it.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings }
        Hub.idle()
        var fragment: SettingsFragment? = null
        scenario.onActivity {
            // The NavHostFragment's primary navigation fragment is the current destination, here
            // SettingsFragment.
            fragment = it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_home)!!
                .childFragmentManager.primaryNavigationFragment as SettingsFragment
        }
        return fragment!!
    }

    /**
     * !! fails the test at once if the key is missing from the settings screen.
     */
    private fun SettingsFragment.pref(key: String) = findPreference<Preference>(key)!!
}
