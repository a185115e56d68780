package com.gallenex.mtap

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.HomeViewModel
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.syvivia.mobile.android.mtusdk.StandInReader
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendServer
import java.time.Duration

/** Test helpers: the hub launched as Android launches it, and the main looper run until a condition holds. */
object Hub {
    /**
     * launch() sets this as the ANDROID_ID and approve() writes mhub/<this>, so both must name the
     * same id for the hub to find its approval.
     */
    const val DEVICE_ID = "hub0001"
    const val KEY = "HUB4711"                              // the masjid key in stubs/backend-data.json
    const val READER_7 = "[ DynaFlex II Go] DF II Go-7"    // serial B4C5D6E there, name suffix 7
    const val READER_9 = "[ DynaFlex II Go] DF II Go-9"    // serial A1B2C3D there, name suffix 9

    /**
     * Kept so close() can end every scenario a test started, however many launch() calls it made.
     */
    private val launched = ArrayList<ActivityScenario<HomeActivity>>()

    /** Ends the test's activities, whose receivers LocalBroadcastManager, a singleton, would otherwise keep. */
    fun close() {
        launched.forEach { it.close() }
        launched.clear()
    }

    /** Static state a test leaves behind: the stand-in Firestore and readers, the service's maps. */
    fun reset() {
        FirebaseFirestore.reset()
        // With an empty list no reader can be discovered until a test names its readers.
        StandInReader.setUp(emptyList())
        // These maps are static, so without clearing them one test's connections and controllers
        // would still be there in the next.
        MTAPService.discoveredDevices.clear()
        MTAPService.connectedDevicesHashMap.clear()
        MTAPService.registeredDevicesHashMap.clear()
        MTAPService.mtapEmvControllerHashMap.clear()
        // Left true, a later launchWithArmedReader without checkout would wait on an arming that
        // checkout mode never does.
        MTAPService.isCheckoutMode = false
    }

    /** Registers a reader as an administrator does: mtap/<serial>. */
    fun register(serial: String, name: String, amount: String = "10", category: String = "2", description: String = "Zakat") =
        write("mtap/${serial.lowercase()}", mapOf("device_name" to name, "fixed_amount" to amount,
            "category_id" to category, "category_description" to description))

    /** Approves this hub as an administrator does, pointing it at [server] with [serials] registered to it. */
    fun approve(server: BackendServer, serials: List<String> = emptyList(), checkout: Boolean = false, key: String = KEY) =
        write("mhub/$DEVICE_ID", mapOf("authenticated" to true, "checkout_mode" to checkout, "key" to key,
            "country" to "127.0.0", "postfix" to "1:${server.port()}", "state" to "tx", "region" to "austin",
            "masjid" to "annoor", "name" to "Hub", "logo" to "", "mtap_devices" to serials))

    /** Sets (or with [update], updates) the stand-in Firestore document at [path] and lets it land. */
    fun write(path: String, fields: Map<String, Any?>, update: Boolean = false) {
        // With no executor given, the completion listener runs on the main thread, so it fires
        // only while waitFor idles the main looper. A write that never completes returns after 20
        // s without failing.
        val doc = ref(path)
        var done = false
        (if (update) doc.update(fields) else doc.set(fields)).addOnCompleteListener { done = true }
        waitFor { done }
    }

    /**
     * Starts HomeActivity from the launcher intent on a device whose ANDROID_ID is [deviceId]. As Android
     * would, the system creates MTAPService for a bind (Robolectric does not by itself).
     */
    fun launch(deviceId: String = DEVICE_ID): ActivityScenario<HomeActivity> {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Set before the activity is created, so anything it reads at start already sees
        // [deviceId].
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val service = Robolectric.buildService(MTAPService::class.java).create().get()
        // Registered before the launch, so a bind made while HomeActivity starts already resolves
        // to this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, MTAPService::class.java), service.onBind(Intent()))
        val intent = Intent.makeMainActivity(ComponentName(context, HomeActivity::class.java))
        val scenario = ActivityScenario.launch<HomeActivity>(intent)
        launched.add(scenario)
        // Runs what the start posted, so the caller sees the activity settled.
        idle()
        return scenario
    }

    /**
     * Runs the main looper, its clock 100 ms on for each 20 ms of real time that background threads get,
     * until [done] holds or [seconds] of real time pass.
     */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // Worked example: each pass moves the looper clock 100 ms for about 20 ms of sleep, so
            // a 12 s delay on the main looper passes in roughly 2.4 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return done()
    }

    fun viewModel(scenario: ActivityScenario<HomeActivity>): HomeViewModel {
        lateinit var vm: HomeViewModel
        // onActivity runs on the main thread before it returns, so vm is set here. The provider
        // returns the instance already held in the activity's ViewModelStore.
        scenario.onActivity { vm = ViewModelProvider(it)[HomeViewModel::class.java] }
        return vm
    }

    /** Launches an approved hub whose reader READER_7 (category 2, amount 10) is connected and armed. */
    fun launchWithArmedReader(server: BackendServer, checkout: Boolean = false): Pair<ActivityScenario<HomeActivity>, StandInReader> {
        // Readers and Firestore documents must exist before launch() so the hub finds them at
        // start.
        StandInReader.setUp(listOf(READER_7))
        register("B4C5D6E", READER_7)
        approve(server, listOf("B4C5D6E"), checkout)
        val scenario = launch()
        val reader = StandInReader.get(READER_7)!!
        // In checkout mode a connected reader is never armed, so only the connection can be waited
        // on. If neither comes within 20 s this returns anyway.
        waitFor { if (checkout) MTAPService.connectedDevicesHashMap.isNotEmpty() else reader.armedAmount != null }
        return scenario to reader
    }

    /** A tap of a card on [reader], with a KSN that names its serial. */
    fun tap(reader: StandInReader) = reader.presentCard(CARD_TYPE, KSN, SRE)
    const val CARD_TYPE = "0A"
    const val KSN = "9010010B4C5D6E000012"
    const val SRE = "A1B2C3D4E5F60718"

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stand-in Firestore's document at [path], read through its own API. */
    fun document(path: String): Map<String, Any>? {
        var data: Map<String, Any>? = null
        var read = false
        // A failed read never sets read, so this returns null after waitFor's 20 s, the same as a
        // missing document.
        ref(path).get().addOnSuccessListener { data = it.data; read = true }
        waitFor { read }
        return data
    }

    /**
     * Splits at the first slash only. "mhub/hub0001/HeartBeats/recent" gives collection "mhub" and
     * document path "hub0001/HeartBeats/recent". A path without a slash makes substring throw.
     */
    private fun ref(path: String) = path.indexOf('/').let { Firebase.firestore.collection(path.substring(0, it)).document(path.substring(it + 1)) }
}

/** A test's frame: fresh static state and the backend stand-in running; afterwards its activities end. */
abstract class HubTest {
    protected val server = BackendServer()

    @Before fun startHub() {
        // Static state is cleared before the server starts, so nothing left from the previous test
        // reaches the new server.
        Hub.reset()
        server.start()
    }

    @After fun endHub() {
        Hub.close()
        server.stop()
    }
}
