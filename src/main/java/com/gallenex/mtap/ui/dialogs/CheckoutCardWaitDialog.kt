/*
 * Shows a modal wait dialog: a looping card-tap Lottie animation, a bold instruction and a Cancel
 * button, spread by SpaceAround in a fixed-height white card. Dismiss requests are ignored, so the
 * dialog stays while the caller keeps composing it. Cancel only invokes onCancel, leaving the
 * caller to hide it.
 */
package com.gallenex.mtap.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.gallenex.mtap.R
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.theme.MohidBlue

/**
 * The opt-in is needed because BasicAlertDialog is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutCardWaitDialog(hvm: HomeViewModel, onCancel: () -> Unit) {
    // The composition loads asynchronously and is null until ready; meanwhile LottieAnimation
    // draws nothing but still reserves its 150 dp.
    val composition by
    rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.cardtap))

    // An empty onDismissRequest makes back presses and outside taps do nothing, so Cancel is the
    // only exit this dialog offers.
    BasicAlertDialog(onDismissRequest = {}) {
        Surface(
            modifier = Modifier.requiredHeight(300.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            // Takes 75% of the offered width and then loses 20 dp per side to padding, e.g. 320 dp
            // gives 240 dp, leaving 200 dp for the children.
            Column(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth(fraction = 0.75f)
                    .background(color = Color.White)
                    .padding(horizontal = 20.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.SpaceAround,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // offset draws the animation 20 dp higher without moving its layout slot;
                // IterateForever loops it until the dialog leaves composition.
                LottieAnimation(
                    composition = composition,
                    modifier = Modifier
                        .fillMaxWidth()
                        .requiredHeight(150.dp)
                        .offset(y = -20.dp),
                    iterations = LottieConstants.IterateForever
                )
                Text(
                    "Please Tap card or phone on Reader",
                    modifier = Modifier
                        .fillMaxWidth(),
                    color = Color(0xFF313E4E),
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )
                // Size is set before padding, so the end padding trims the clipped blue area: a
                // 200 dp slot gives a 150 dp button, of which 130 dp is drawn.
                Button(
                    onClick = { onCancel() },
                    modifier = Modifier
                        .fillMaxWidth(fraction = 0.75f)
                        .requiredHeight(50.dp)
                        .padding(end = 20.dp)
                        .clip(RoundedCornerShape(80.dp))
                        .background(MohidBlue),
                    colors = ButtonDefaults.buttonColors(containerColor = MohidBlue)
                ) {
                    Text(
                        "Cancel", modifier = Modifier.wrapContentHeight(align = Alignment.CenterVertically),
                        color = Color(0xFFFDFCFB),
                        style = TextStyle(
                            fontSize = 24.sp, fontWeight = FontWeight.Black
                        )
                    )
                }
            }
        }
    }
}

/**
 * HomeViewModel is constructed directly, so this preview depends on its no-argument constructor.
 */
@Preview
@Composable
private fun CheckoutCardWaitDialogPreview() {
    // Pass a dummy HomeViewModel for preview purposes
    CheckoutCardWaitDialog(hvm = HomeViewModel(), onCancel = {})
}
