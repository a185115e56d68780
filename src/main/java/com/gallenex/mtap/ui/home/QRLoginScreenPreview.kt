/*
 * Preview lambda that renders QRLoginScreen with a new HomeViewModel and an empty trailing lambda.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.runtime.Composable

import com.gallenex.mtap.ui.HomeViewModel

val qrLoginScreenPreview: @Composable() (() -> Unit) = {
    QRLoginScreen(homeViewModel = HomeViewModel()) {}
}
