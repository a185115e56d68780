package com.gallenex.mtap.mtap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The daily reset alarm MTAPService.setAlarm sets per reader: resets the reader named by "dev_name"
 * through its controller.
 */
class MTAPEMVResetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing name, or a reader with no controller in the map, resets nothing.
        MTAPService.mtapEmvControllerHashMap[intent.getStringExtra("dev_name")]?.deviceReset()
    }
}
