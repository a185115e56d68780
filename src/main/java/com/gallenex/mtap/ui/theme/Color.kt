/*
 * Defines two fully opaque ARGB colors for Compose code in this theme package.
 */
package com.gallenex.mtap.ui.theme

import androidx.compose.ui.graphics.Color

val MohidRed = Color(0xFFFC4349)
val MohidBlue = Color(0xFF2C3E50)
