/*
 * Holds qrBitmap and QRLoginScreen. qrBitmap turns a string into an ImageBitmap with ZXing and is
 * used here for the hub id and by ResultOverlay for receipt links. QRLoginScreen shows the hub's
 * code, with the id and the full version text underneath. The screen reads HomeViewModel.deviceId
 * and versionNumberFull and writes nothing back.
 */
package com.gallenex.mtap.ui.home

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallenex.mtap.ui.HomeViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws text as a black-on-white QR code of size x size pixels.
 */
fun qrBitmap(text: String, size: Int = 400): ImageBitmap {
    // ZXing scales the code to fill size by size, so the matrix covers the whole square that the
    // loops below walk.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // One setPixel per pixel, which is 160,000 calls at the default size of 400. The
            // callers in this document keep the result with remember.
            bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap.asImageBitmap()
}

/**
 * Shown until an administrator approves this hub: the QR code and the text of the id of the hub's
 * document mhub/<deviceId>.
 */
@Composable
fun QRLoginScreen(homeViewModel: HomeViewModel, onLogin: () -> Unit) {
    val deviceId = homeViewModel.deviceId.value
    // Rebuilt only when deviceId changes. The QR encodes the id text itself, the same string
    // printed below it.
    val qr = remember(deviceId) { qrBitmap(deviceId) }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Scan to register this hub",
            color = Color(0xFF313E4E),
            style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold)
        )
        Image(bitmap = qr, contentDescription = "Hub QR code", modifier = Modifier.size(240.dp))
        Text(
            text = deviceId,
            color = Color(0xFF313E4E),
            style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Normal)
        )
        Text(
            text = homeViewModel.versionNumberFull.value,
            color = Color(0xFFAAAAAA),
            style = TextStyle(fontSize = 14.sp)
        )
    }
}
