/*
 * Reusable composable lambdas for the checkout screen: three text labels and a preview. The labels
 * take a RowScope receiver, so each fits straight into a Material Button content slot. The preview
 * lambda builds the whole screen around a freshly constructed view model.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.gallenex.mtap.ui.HomeViewModel

/**
 * Off-white label at 24sp with the heaviest font weight; wrapContentHeight with CenterVertically
 * centres the text vertically within the row's height.
 */
val payButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text(text = "PAY", modifier = Modifier.wrapContentHeight(Alignment.CenterVertically), color = Color(0xFFFDFCFB), style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Black)) }

/**
 * Plus and minus glyphs are sized separately, 30sp here and 35sp for minus, rather than sharing
 * one style.
 */
val plusButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text(text = "+", modifier = Modifier.wrapContentHeight(Alignment.CenterVertically), color = Color.White, style = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)) }

val minusButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text(text = "-", modifier = Modifier.wrapContentHeight(Alignment.CenterVertically), color = Color.White, style = TextStyle(fontSize = 35.sp, fontWeight = FontWeight.ExtraBold)) }

/**
 * A new HomeViewModel is constructed on each invocation, and the empty onAuthFailed callback makes
 * auth failures do nothing here.
 */
val checkoutScreenPreview: @Composable() (() -> Unit) = {
    CheckoutScreen(
                homeViewModel = HomeViewModel(),
                onAuthFailed = {}
            )
}
