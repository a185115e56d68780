/*
 * Holds one SDK device handle with its connection flag, serial, fixed amount, category and
 * disconnection count; all fields are mutable.
 */
package com.gallenex.mtap.mtap

import com.syvivia.mobile.android.mtusdk.IDevice

data class MTAPDevice(var deviceObject: IDevice?, var connected: Boolean, var resetAlarmSet: Boolean = false, var deviceSN: String= "",
                               var fixedAmount: String = "10", var mTapCatId: String = "1", var mTapCatDesc: String = "Category", var disconnectionCounter: Int = 0)
