/*
 * Holds the home screen's state as Compose snapshot values, so composables that read them
 * recompose when a value changes. Readers hold the state objects, so updates should go through
 * their value; assigning a new state object to one of these vars would leave earlier readers
 * watching the old one.
 */
package com.gallenex.mtap.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.syvivia.mobile.android.mtusdk.IDevice

class HomeViewModel: ViewModel() {

    var versionNumberFull = mutableStateOf("version: ")
    var deviceId = mutableStateOf("Device ID")

    var aboutDialogState = mutableStateOf(false)

    /**
     * Nothing here keeps this count equal to the size of the device list below.
     */
    var numberOfDevicesFound = mutableIntStateOf(0)
    var masjidName = mutableStateOf("Islamic Center")
    var masjidLogoUrl = mutableStateOf("")

    /**
     * A snapshot list, so adding or removing devices also triggers recomposition.
     */
    var discoveredDevicesListViewModel = mutableStateListOf<IDevice>()

    var showWaitingDialog = mutableStateOf(false)
    var showCheckoutWaitingDialog = mutableStateOf(false)
    var showCoverScreen = mutableStateOf(true)
    var showKeyDialog = mutableStateOf(false)

    var statusText = mutableStateOf("")
    var mtaphubkey = mutableStateOf("")
    var missingKey = mutableStateOf(false)
    var showWaitProgressIndicator = mutableStateOf(false)
    var showCustomToast = mutableStateOf(false)
    var currentChargedAmount = mutableStateOf("")
    var customToastMessage = mutableStateOf("")
    var customToastAnimation= mutableStateOf(1)
    var isInternetConnected = mutableStateOf(true)

    var showLoginScreen = mutableStateOf(true)

    var qrTSU = mutableStateOf("")
    var showTsuQr = mutableStateOf(false)
    var showCheckout = mutableStateOf(false)
    var checkoutCategoryDesc = mutableStateOf("Checkout Category")
    var checkoutFixedAmount = mutableStateOf("")
    var checkoutFinalAmount = mutableStateOf("")
    /**
     * Starts at one.
     */
    var checkoutCount = mutableIntStateOf(1)



}
