/*
 * Shows a modal waiting dialog: a white rounded card with a looping Lottie animation above a bold
 * "Please Wait" caption. Nothing inside it closes the dialog, so it stays on screen for as long as
 * a caller keeps composing it.
 */
package com.gallenex.mtap.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BasicAlertDialog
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaitingDialog(hvm: HomeViewModel){
    // Loading is asynchronous, so the delegated composition stays null until the raw resource is
    // parsed; meanwhile the animation area is empty and only the caption shows.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.waitingsand1))

    // The empty dismiss handler ignores back presses and outside taps, so the dialog goes away
    // only when it leaves composition.
    BasicAlertDialog(onDismissRequest = { }) {
        // requiredHeight fixes the card at 220dp whatever the dialog's constraints are, and the
        // 150dp animation plus the caption must fit inside it.
        Surface(modifier = Modifier
            .requiredHeight(220.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .fillMaxWidth(fraction = 0.75f)
                    .background(Color.White)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The -20dp offset moves only the drawing, not its layout slot, so the animation
                // sits higher and closer to the caption; IterateForever keeps it looping while the
                // dialog is shown.
                LottieAnimation(composition = composition, modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(150.dp)
                    .offset(y = -20.dp),
                    iterations = LottieConstants.IterateForever)

                Text(text = "Please Wait",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF313E4E),
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 24.sp,
                        fontWeight = FontWeight.Bold))
            }
        }
    }
}

@Preview
@Composable
private fun WaitingDialogPreview(){
    // The preview builds its own HomeViewModel directly.
    WaitingDialog(HomeViewModel())
}
