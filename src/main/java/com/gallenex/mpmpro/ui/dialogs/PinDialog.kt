/*
 * Compose dialog for typing the hub key as masked, single-line text. It keeps no state of its own.
 * It reads and writes HomeViewModel flags: mtaphubkey holds the text, missingKey drives the error
 * outline and message, and showKeyDialog is cleared by Close or a dismiss. The dialog itself only
 * ever clears missingKey, so whatever judges the key has to set it.
 */
package com.gallenex.mpmpro.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallenex.mtap.ui.HomeViewModel
import com.gallenex.mtap.ui.theme.MohidBlue

/**
 * Asks for the hub key; Unlock hands the typed key to onKey, which decides. Editing the key
 * clears the error that a wrong key set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PinDialog(hvm: HomeViewModel, onKey: (String) -> Unit) {
    // Dismissing by back or an outside tap does the same as Close: it clears showKeyDialog and
    // leaves the typed key in mtaphubkey.
    BasicAlertDialog(onDismissRequest = { hvm.showKeyDialog.value = false }) {
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Enter Hub Key", color = Color(0xFF313E4E),
                    style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold))
                // The text lives in the view model, so it is still there after recomposition. Each
                // edit drops missingKey, so the red outline and message go away as soon as the
                // user retypes.
                OutlinedTextField(
                    value = hvm.mtaphubkey.value,
                    onValueChange = {
                        hvm.mtaphubkey.value = it
                        hvm.missingKey.value = false
                    },
                    label = { Text("Hub Key") },
                    isError = hvm.missingKey.value,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // Shown only while missingKey is true. For example, after a rejected key, typing a
                // single character hides it again.
                if (hvm.missingKey.value) {
                    Text("Invalid key", color = Color(0xFFC62828))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = { hvm.showKeyDialog.value = false }) { Text("Close", color = MohidBlue) }
                    // Unlock neither checks the key nor closes the dialog. Any change after the
                    // tap comes from onKey.
                    Button(onClick = { onKey(hvm.mtaphubkey.value) },
                        colors = ButtonDefaults.buttonColors(containerColor = MohidBlue)) { Text("Unlock") }
                }
            }
        }
    }
}
