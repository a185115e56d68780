/*
 * Builds the settings screen from the root_preferences XML, attaches click handlers, fills two
 * titles and tints three icons with the theme's primary text color. The refresh and upgrade
 * handlers cast the host activity to HomeActivity, so the fragment must be hosted by it. A private
 * card-reader dialog reads and writes the shared HomeActivity.myPref preferences and the global
 * DataStore.selectedReader. Radio changes update DataStore at once, and only OK saves the value
 * under "selected_reader".
 */
package com.gallenex.mtap.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.RadioGroup
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.activityViewModels
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import com.gallenex.mtap.HomeActivity
import com.gallenex.mtap.R
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.utils.DataStore

class SettingsFragment : PreferenceFragmentCompat() {

    private val homeViewModel: HomeViewModel by activityViewModels()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        var myIcon: Drawable?
        val theme = context?.theme
        // Resolves the theme's primary text color once so every tinted icon below uses the same
        // value; getColor falls back to 0 when the attribute is not resolved.
        val typedArray = theme?.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        val textColor = typedArray?.getColor(0, 0)
        // Recycling must come after getColor, because a recycled array can no longer be read.
        typedArray?.recycle()

        val link = findPreference<Preference>("android_settings")
        val refresh = findPreference<Preference>("refresh")

        val about = findPreference<Preference>("about")
        val upgrade = findPreference<Preference>("upgrade")
        val deviceId = findPreference<Preference>("mpm_key")

        // Opens the system Settings screen; returning true marks the click as handled.
        link?.onPreferenceClickListener = OnPreferenceClickListener {
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
            true
        }

        refresh?.onPreferenceClickListener = OnPreferenceClickListener {
            val activity: HomeActivity =
                activity as HomeActivity
            activity.gotoHomeTab()
            // Switches to the home tab before requesting a discover-state refresh of the device
            // list.
            activity.manualRefreshMTapDeviceList(MTAPService.MTAP_STATE_DISCOVER)
            true
        }

        upgrade?.onPreferenceClickListener = OnPreferenceClickListener {
            (activity as HomeActivity).checkUpgrade()
            true
        }
        // Shows the saved device_id as the title, or an empty title when none is stored.
        deviceId?.title = HomeActivity.myPref.getString("device_id", "")
        about?.title = DataStore.fullVersionNumber

        myIcon = refresh?.icon
        // Preferences without an icon are skipped.
        if(myIcon!=null){
            DrawableCompat.setTint(myIcon,textColor!!)
        }

        myIcon = upgrade?.icon
        if(myIcon!=null){
            DrawableCompat.setTint(myIcon,textColor!!)
        }

        myIcon = deviceId?.icon
        if(myIcon!=null){
            DrawableCompat.setTint(myIcon,textColor!!)
        }

    }


    private fun showSettingsDialog() {
        // NFC is the default when nothing is saved.
        DataStore.selectedReader = HomeActivity.myPref.getInt("selected_reader", DataStore.READERTYPE_NFC)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Select Card reader")
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.gateway_selection, null)
        builder.setView(dialogLayout)
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> }
        builder.setPositiveButton("OK") { dialog, which ->
            HomeActivity.myPref.edit()
                .putInt("selected_reader", DataStore.selectedReader).commit()
        }
        val r = dialogLayout.findViewById<RadioGroup>(R.id.radio_group)
        // Preselects the radio button matching the stored reader; any other stored value leaves no
        // button checked.
        if (DataStore.selectedReader == DataStore.READERTYPE_FRTE_EMV) r.check(R.id.forte_pinpad) else if (DataStore.selectedReader == DataStore.READERTYPE_WN_WP3S) r.check(
            R.id.wisepad3s
        ) else if (DataStore.selectedReader == DataStore.READERTYPE_NFC) r.check(R.id.nfc)
        // Each selection updates DataStore.selectedReader immediately, so the OK handler saves
        // whatever was picked last.
        r.setOnCheckedChangeListener { radioGroup, i ->
            if (i == R.id.forte_pinpad) DataStore.selectedReader =
                DataStore.READERTYPE_FRTE_EMV else if (i == R.id.wisepad3s) DataStore.selectedReader =
                DataStore.READERTYPE_WN_WP3S else if (i == R.id.nfc) DataStore.selectedReader =
                DataStore.READERTYPE_NFC
        }
        builder.create().show()
    }

    /**
     * Consumes every context menu item without acting on it.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        return true
    }
}
