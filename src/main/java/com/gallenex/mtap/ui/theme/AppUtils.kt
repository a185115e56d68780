package com.gallenex.mtap.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

/**
 * Dimensions fall back to CompactSmallDimens when no AppUtils provider is above the caller.
 */
val LocalAppDimens= compositionLocalOf{CompactSmallDimens}

@Composable
fun AppUtils(
    appDimens:Dimens,
    content: @Composable () -> Unit
){
    // Children read the values through LocalAppDimens.current.
    CompositionLocalProvider(
        LocalAppDimens provides appDimens,
        content = content
    )
}
