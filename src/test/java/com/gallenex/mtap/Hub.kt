package com.gallenex.mtap

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import org.robolectric.Shadows.shadowOf

/** Test helpers: the hub launched as Android launches it, and the main looper run until a condition holds. */
object Hub {
    const val DEVICE_ID = "hub0001"

    /** Starts HomeActivity from the launcher intent on a device whose ANDROID_ID is [deviceId]. */
    fun launch(deviceId: String = DEVICE_ID): ActivityScenario<HomeActivity> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val intent = Intent.makeMainActivity(ComponentName(context, HomeActivity::class.java))
        val scenario = ActivityScenario.launch<HomeActivity>(intent)
        idle()
        return scenario
    }

    /** Runs the main looper (and lets background threads answer) until [done] holds or [seconds] pass. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stand-in Firestore's document at [path], read through its own API. */
    fun document(path: String): Map<String, Any>? {
        var data: Map<String, Any>? = null
        var read = false
        val slash = path.indexOf('/')
        Firebase.firestore.collection(path.substring(0, slash)).document(path.substring(slash + 1))
            .get().addOnSuccessListener { data = it.data; read = true }
        waitFor { read }
        return data
    }
}
