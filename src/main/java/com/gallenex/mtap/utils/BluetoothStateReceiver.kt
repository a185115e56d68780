/*
 * Listens to Bluetooth adapter state broadcasts. Only on a change to STATE_ON does it post an
 * in-process "mtap-refresh" broadcast whose type is SERVICE_MESSAGE_DISCOVER_CONNECT.
 */
package com.gallenex.mtap.utils

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gallenex.mtap.mtap.MTAPService

/**
 * When Bluetooth is turned on, asks the home screen to find and connect the readers again.
 */
class BluetoothStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The ERROR default means an intent without a state extra fails the check instead of
        // matching STATE_ON.
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED
            && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
        ) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("mtap-refresh").putExtra("type", MTAPService.SERVICE_MESSAGE_DISCOVER_CONNECT)
            )
        }
    }
}
