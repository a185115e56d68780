/*
 * Builds the app's Material 3 theme. It picks a color scheme from the dark-mode and dynamic-color
 * inputs, then wraps the content in MaterialTheme with that scheme and the shared Typography, and
 * exposes dimensions through MaterialTheme.dimens.
 */
package com.gallenex.mtap.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = MohidBlue,
    secondary = MohidRed,
    tertiary = Color.Gray,
)

private val LightColorScheme = lightColorScheme(
    primary = MohidBlue,
    secondary = MohidRed,
    tertiary = Color.Gray,
)

@Composable
fun MPMPROTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes need API 31 (S). On older devices dynamicColor is ignored and the fixed
        // schemes below are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

val MaterialTheme.dimens: Dimens
    /**
     * The getter must be composable because reading a CompositionLocal needs composition. It
     * returns the nearest provided LocalAppDimens value.
     */
    @Composable
    get() = LocalAppDimens.current
