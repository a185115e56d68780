package com.gallenex.mtap

import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.navigation.findNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: `mvn -q test -Dtest=StartApp` launches the hub as Android does, runs its main looper and
 * prints what the screen shows. Not one of the tests (its name keeps it out of `mvn test`).
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = Hub.launch()
        // The result is ignored, so the screen is printed even if the hub document never appears.
        Hub.waitFor(3) { Hub.document("mhub/${Hub.DEVICE_ID}") != null }
        scenario.onActivity { activity ->
            val destination = activity.findNavController(R.id.nav_host_fragment_activity_home).currentDestination
            val bar = activity.findViewById<BottomNavigationView>(R.id.nav_view)
            println("=== Tab: ${destination?.label}")
            // findItem gives null when nothing is selected, so the title prints as null.
            println("=== Bottom bar: ${if (bar.visibility == View.VISIBLE) "shown" else "hidden"}, selected " +
                "${bar.menu.findItem(bar.selectedItemId)?.title}")
        }
        // The unmerged tree lists every node, including children merged into their parent's
        // semantics.
        println("=== Screen (Compose semantics):\n" + compose.onRoot(useUnmergedTree = true).printToString())
        println("=== Firestore mhub/${Hub.DEVICE_ID}: " + Hub.document("mhub/${Hub.DEVICE_ID}"))
    }
}
