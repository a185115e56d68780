/*
 * Compose screen for fixed-price checkout. It shows the category text and a total taken from
 * HomeViewModel, and minus and plus buttons step a count. PAY calls onAuthFailed. The count and
 * total are written back to the view model, so the figure on screen is whatever
 * checkoutFinalAmount holds. ResultOverlay is layered over everything to show the result of a tap.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.theme.MohidBlue
import com.gallenex.mtap.ui.theme.MohidRed

/**
 * Checkout mode: the reader's category and fixed amount, times a count of at least 1; PAY hands
 * the final amount to the reader through onAuthFailed.
 */
@Composable
fun CheckoutScreen(homeViewModel: HomeViewModel, onAuthFailed: () -> Unit) {
    // Recomputes the count and total together, and the count never goes below 1. For example,
    // count 1 minus 1 stays 1. With a fixed amount of "2.50" and a count of 3, the total becomes
    // "7.50". If the fixed amount does not parse as a number, the function returns before writing
    // anything, so count and total stay as they were.
    fun changeCount(by: Int) {
        val count = maxOf(1, homeViewModel.checkoutCount.value + by)
        val fixed = homeViewModel.checkoutFixedAmount.value.toBigDecimalOrNull() ?: return
        homeViewModel.checkoutCount.value = count
        // toPlainString keeps the amount out of exponent form. For example, a fixed amount of
        // "1E+3" times 1 prints as 1000.
        homeViewModel.checkoutFinalAmount.value = fixed.multiply(count.toBigDecimal()).toPlainString()
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = homeViewModel.checkoutCategoryDesc.value,
                color = Color(0xFF313E4E),
                style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Button(onClick = { changeCount(-1) }, shape = RoundedCornerShape(80.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MohidRed), content = minusButtonLabel)
                // Shows the stored total rather than one computed here, so until changeCount first
                // runs it shows whatever the view model already held.
                Text(
                    text = homeViewModel.checkoutFinalAmount.value,
                    color = Color(0xFF313E4E),
                    style = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Black)
                )
                Button(onClick = { changeCount(1) }, shape = RoundedCornerShape(80.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MohidRed), content = plusButtonLabel)
            }
            Button(
                onClick = { onAuthFailed() },
                modifier = Modifier.fillMaxWidth(fraction = 0.5f).requiredHeight(60.dp),
                shape = RoundedCornerShape(80.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MohidBlue),
                content = payButtonLabel
            )
        }
        // Placed last in the Box so it draws over the checkout controls while a result is showing.
        ResultOverlay(homeViewModel)
    }
}
