/*
 * Two parameterless composable icon lambdas, lock and refresh, from the Material filled icon set;
 * both give Icon the same contentDescription text.
 */
package com.gallenex.mtap.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val lockIcon: @Composable (() -> Unit) =
    { Icon(Icons.Filled.Lock, contentDescription = "Settings") }

val refreshIcon: @Composable (() -> Unit) = {
        Icon(Icons.Filled.Refresh, contentDescription = "Settings")
    }
