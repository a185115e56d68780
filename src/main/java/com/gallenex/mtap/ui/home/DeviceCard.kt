/*
 * Renders one row of the device list for an IDevice, identified by its deviceInfo name. It looks
 * that name up in MTAPService.connectedDevicesHashMap, colours the status text and button from the
 * result, and sends the button tap to the hosting activity's MTapDeviceInterface callbacks. The
 * activity does the actual connecting or disconnecting; the card only picks which call to make.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.gallenex.mtap.mtap.MTAPService
import com.gallenex.mtap.ui.theme.MohidBlue
import com.gallenex.mtap.ui.theme.MohidRed
import com.gallenex.mtap.utils.MTapDeviceInterface
import com.syvivia.mobile.android.mtusdk.IDevice

/**
 * One discovered reader: its name, whether it is connected, and a button that disconnects or
 * connects it through the activity. Never skipped: the connection is read from the service's map,
 * which Compose does not observe, so each refresh of the device list has to redraw the card.
 */
@NonSkippableComposable
@Composable
fun DeviceCard(deviceInfoModel: IDevice, activity: FragmentActivity) {
    val name = deviceInfoModel.deviceInfo.name
    // Read once per composition. The button's lambda captures this value, so a tap acts on the
    // state that was last drawn, not on the map at the moment of the tap.
    val connected = MTAPService.connectedDevicesHashMap.containsKey(name)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF2F3F4))
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(text = name, color = Color(0xFF313E4E), style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold))
            Text(
                text = if (connected) "Connected" else "Disconnected",
                color = if (connected) Color(0xFF2E7D32) else Color(0xFFC62828),
                style = TextStyle(fontSize = 16.sp)
            )
        }
        // The activity passed in has to implement MTapDeviceInterface, or the cast throws
        // ClassCastException on the first tap.
        Button(
            onClick = {
                if (connected) (activity as MTapDeviceInterface).OnMTapDeviceDisconnectClick(deviceInfoModel)
                else (activity as MTapDeviceInterface).OnMTapDeviceConnectClick(deviceInfoModel)
            },
            colors = ButtonDefaults.buttonColors(containerColor = if (connected) MohidRed else MohidBlue)
        ) {
            Text(text = if (connected) "Disconnect" else "Connect", color = Color.White)
        }
    }
}
