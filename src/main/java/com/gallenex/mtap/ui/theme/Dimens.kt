/*
 * Holds one immutable set of layout sizes, font sizes, offsets and ratios for the app's screens,
 * plus two ready-made sets for compact screens of different sizes. Each ready-made set is a Dimens
 * built by passing its values by position, so the argument order must follow the constructor's
 * parameter order exactly. Most entries are Dp or sp values; a few are a Float or an Int, which
 * carry no unit.
 */
package com.gallenex.mtap.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every parameter has a default, so Dimens() gives a full set and callers can override only what
 * they need by name. CompactLargeDimens differs from these defaults in only four values: donSpacer
 * (0.85f vs 0.65f), donCatCardWidth (285 vs 295 dp), circSalatYOffset (150 vs 145 dp) and
 * donDialogTopFramHt (78 vs 74 dp). Many neighbouring parameters share the Dp type, so adding,
 * removing or reordering one still compiles for the positional sets below while moving their
 * values onto the wrong fields. Appending a new field at the end with a default keeps those lists
 * aligned. qrCodeSize is a plain Int, and prayerColXOffset is negative.
 */
data class Dimens (
    val logoSize: Dp = 120.dp,

    val donSpacer: Float = 0.65f,
    val donCatCardHeight: Dp = 140.dp,
    val donCatCardWidth: Dp = 295.dp,
    val donButtonHeight: Dp = 70.dp,

    val donCatTextHeight: Dp = 80.dp,
    val donButtonTextSize: TextUnit = 18.sp,
    val tngFirstHalfWidth: Dp = 680.dp,

    //Quick Donate Carousel
    val quickDonBtnHt: Dp = 100.dp,
    val quickDonBtnWd: Dp = 150.dp,
    val quickDonColHt: Dp = 90.dp,
    val quickDonFontSize: TextUnit = 40.sp,
    val quickDonh1FontSize: TextUnit = 30.sp,
    val quickDonh2FontSize: TextUnit = 40.sp,
    val quickDonXOffset: Dp = 340.dp,
    val quickDonGap: Dp = 40.dp,

    val quickDonCol1Ht: Dp = 40.dp,
    val quickDonRoundedCornerRadius: Dp = 500.dp,

    //Slide Show Carousel
    val slideShowHt: Dp = 810.dp,
    val slideShowWidth: Dp = 800.dp,

    //Circular Prayer Widget
    val quickDonBtnGap: Dp = 24.dp,
    val circSalatYOffset: Dp = 145.dp,
    val circSalatImageWidth: Dp = 520.dp,
    val circSalatImageHt: Dp = 208.dp,
    val circProgBarRadius: Dp = 390.dp,
    val circPrayerNextPrayerFont: TextUnit = 40.sp,
    val circSalatNextXposition: Dp = 50.dp,
    val circSalatNextYposition: Dp = 50.dp,
    val circSalatNextTableXOffset: Dp = 536.dp,
    val circSalatNextTableFontSize: TextUnit = 18.sp,
    val circSalatNextTableRowWidth: Dp = 170.dp,

    //Donation Dialog
    val donDialogTopFramHt: Dp = 74.dp,
    val donDialogSpacer1: Dp = 16.dp,
    val donDialogSpacer2: Dp = 24.dp,
    val donDialogSpacer3: Dp = 24.dp,

    // Free Form
    val freeFormOffset: Dp = 106.dp,
    val freeFormWidth: Dp = 636.dp,
    val freeFormFontSize: TextUnit = 26.sp,

    //Friday Section
    val fridayHeadingFontSize: TextUnit = 24.sp,
    val fridayHeading2FontSize: TextUnit = 16.sp,
    val fridaySpacer: Float = 0.6f,
    val fridayCardHeadingFontSize: TextUnit = 20.sp,

    //Prayer Widget
    val prCardWidth: Dp = 520.dp,
    val prCardHt: Dp = 520.dp,
    val prCardImgHt: Dp = 196.dp,
    val prCardTitleWidth: Dp = 378.dp,
    val prCardColSpaceBy: Dp = 12.dp,
    val prMiniCardWidth: Dp = 270.dp,
    val prMiniColHt: Dp = 230.dp,
    val prMiniWidth: Dp = 810.dp,
    val prMIniMonthlyFontSize: TextUnit = 15.sp,

    //Friday Registration
    val frBoxWidth: Dp = 792.dp,
    val frColOffset: Dp = 340.dp,
    val frColWidth: Dp = 447.dp,
    val frInnerColGap: Dp = 8.dp,
    val frTitleHeight: Dp = 55.dp,
    val frTktColHt: Dp = 148.dp,
    val frTktColWidth: Dp = 300.dp,
    val frTktTitleVertPadding: Dp = 8.dp,
    val frIconSize: Dp = 18.dp,
    val frTktBtnWidth: Dp = 380.dp,
    val frTktBtnHt: Dp = 50.dp,
    val frTktBtnVertPadding: Dp = 13.dp,
    val frTitleFontSize: TextUnit = 20.sp,

    //QR Code
    val qrCodeSize: Int = 137,

    // Day Times Widget
    val prayerColXOffset: Dp = (-139).dp,
    val prayerTextWidth1: Dp = 107.dp,
    val prayerTextWidth2: Dp = 92.dp,
    val prayerWidgetFontSize: TextUnit = 60.sp,
    val prayerColHt: Dp = 272.dp,

    //QR SCAN TEXT SIZE
    val qrScanTextSize: TextUnit = 24.sp
)


/**
 * Passes 70 values by position to a constructor with 71 parameters, so the last one,
 * qrScanTextSize, keeps its default of 24.sp. Counted by position, the 65th value, 80, is
 * qrCodeSize, and (-120).dp is prayerColXOffset. donDialogSpacer3, frTktTitleVertPadding and
 * frTktBtnVertPadding are all set to 0.dp here. donSpacer (0.75f) and fridaySpacer (0.5f) are
 * unitless Floats, not Dp.
 */
val CompactSmallDimens =
    Dimens(
        80.dp,
        0.75f,
        90.dp,
        220.dp,
        40.dp,
        40.dp,
        12.sp,
        500.dp,
        80.dp,
        110.dp,
        70.dp,
        23.sp,
        20.sp,
        30.sp,
        260.dp,
        15.dp,
        30.dp,
        300.dp,
        510.dp,
        580.dp,
        10.dp,
        80.dp,
        440.dp,
        180.dp,
        290.dp,
        30.sp,
        20.dp,
        10.dp,
        345.dp,
        16.sp,
        160.dp,
        65.dp,
        5.dp,
        12.dp,
        0.dp,
        60.dp,
        400.dp,
        16.sp,
        16.sp,
        12.sp,
        0.5f,
        12.sp,
        340.dp,
        360.dp,
        120.dp,
        200.dp,
        5.dp,
        190.dp,
        180.dp,
        540.dp,
        12.sp,
        280.dp,
        240.dp,
        260.dp,
        2.dp,
        48.dp,
        100.dp,
        220.dp,
        0.dp,
        12.dp,
        240.dp,
        35.dp,
        0.dp,
        16.sp,
        80,
        (-120).dp,
        60.dp,
        60.dp,
        40.sp,
        200.dp,
    )


/**
 * Also passes 70 values, so qrScanTextSize stays at its default of 24.sp. Positions 65 and 66 give
 * qrCodeSize 137 and prayerColXOffset (-139).dp, both matching the defaults, as do all values
 * except the four noted on the class.
 */
val CompactLargeDimens =
    Dimens(
        120.dp,
        0.85f,
        140.dp,
        285.dp,
        70.dp,
        80.dp,
        18.sp,
        680.dp,
        100.dp,
        150.dp,
        90.dp,
        40.sp,
        30.sp,
        40.sp,
        340.dp,
        40.dp,
        40.dp,
        500.dp,
        810.dp,
        800.dp,
        24.dp,
        150.dp,
        520.dp,
        208.dp,
        390.dp,
        40.sp,
        50.dp,
        50.dp,
        536.dp,
        18.sp,
        170.dp,
        78.dp,
        16.dp,
        24.dp,
        24.dp,
        106.dp,
        636.dp,
        26.sp,
        24.sp,
        16.sp,
        0.6f,
        20.sp,
        520.dp,
        520.dp,
        196.dp,
        378.dp,
        12.dp,
        270.dp,
        230.dp,
        810.dp,
        15.sp,
        792.dp,
        340.dp,
        447.dp,
        8.dp,
        55.dp,
        148.dp,
        300.dp,
        8.dp,
        18.dp,
        380.dp,
        50.dp,
        13.dp,
        20.sp,
        137,
        (-139).dp,
        107.dp,
        92.dp,
        60.sp,
        272.dp,
    )
