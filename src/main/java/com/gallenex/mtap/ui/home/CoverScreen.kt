/*
 * Two composables over HomeViewModel state. CoverScreen draws the name, an optional spinner, the
 * status text and a network line on a blue background, with a key button in the corner.
 * ResultOverlay, also used by the checkout screen, covers the whole screen with the result of a
 * tap. It reads showCustomToast, showTsuQr, qrTSU, customToastAnimation and customToastMessage.
 * Its own timer clears showCustomToast only for the animated kind of result.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.gallenex.mtap.R
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.theme.MohidBlue
import kotlinx.coroutines.delay

/**
 * The locked, customer-facing screen. The key button opens the key dialog, the only way back to
 * the device list.
 */
@Composable
fun CoverScreen(homeViewModel: HomeViewModel) {
    Box(modifier = Modifier.fillMaxSize().background(MohidBlue)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = homeViewModel.masjidName.value,
                color = Color.White,
                style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold)
            )
            if (homeViewModel.showWaitProgressIndicator.value) {
                CircularProgressIndicator(color = Color.White)
            }
            Text(
                text = homeViewModel.statusText.value,
                color = Color.White,
                style = TextStyle(fontSize = 24.sp)
            )
            // Wording and colour follow the same flag: light green for Online and light orange
            // when there is no connection.
            Text(
                text = if (homeViewModel.isInternetConnected.value) "Online" else "No Internet Connection",
                color = if (homeViewModel.isInternetConnected.value) Color(0xFFA5D6A7) else Color(0xFFFFAB91),
                style = TextStyle(fontSize = 16.sp)
            )
        }
        IconButton(
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            onClick = { homeViewModel.showKeyDialog.value = true }) {
            Icon(painterResource(R.drawable.backdropgry), contentDescription = "Unlock", tint = Color.White)
        }
        // Last child of the Box, so the overlay draws on top of the cover.
        ResultOverlay(homeViewModel)
    }
}

/**
 * The result of a tap, shown while showCustomToast: the message with its animation, hidden again
 * after a few seconds, or the receipt QR code of qrTSU, which stays until the qr_read command.
 */
@Composable
fun ResultOverlay(homeViewModel: HomeViewModel) {
    val showQr = homeViewModel.showTsuQr.value
    // Keyed on both flags, so the wait restarts whenever either one changes. If the QR turns on
    // mid-wait, the running wait is cancelled and the overlay stays. For example, a message shown
    // at 0 s hides at 4 s, but setting showTsuQr at 2 s keeps it up.
    LaunchedEffect(homeViewModel.showCustomToast.value, showQr) {
        if (homeViewModel.showCustomToast.value && !showQr) {
            delay(4000)
            homeViewModel.showCustomToast.value = false
        }
    }
    // When hidden, the overlay composes nothing. The effect above still runs because it is
    // declared before this return.
    if (!homeViewModel.showCustomToast.value) return
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showQr) {
            // Keyed on the link, so the 400 by 400 bitmap is only rebuilt when qrTSU changes and
            // not on every recomposition.
            val qr = remember(homeViewModel.qrTSU.value) { qrBitmap(homeViewModel.qrTSU.value) }
            Image(bitmap = qr, contentDescription = "Receipt QR code",
                modifier = Modifier.size(240.dp))
        } else {
            // The animation comes from the raw resource id in customToastAnimation and loops until
            // the overlay is hidden.
            val composition by rememberLottieComposition(
                LottieCompositionSpec.RawRes(homeViewModel.customToastAnimation.value))
            LottieAnimation(composition = composition, modifier = Modifier.requiredHeight(200.dp),
                iterations = LottieConstants.IterateForever)
        }
        Text(
            text = homeViewModel.customToastMessage.value,
            color = Color(0xFF313E4E),
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)
        )
    }
}
