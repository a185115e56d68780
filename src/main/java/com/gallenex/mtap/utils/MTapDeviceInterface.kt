/*
 * Two required callbacks taking an IDevice; having no bodies, implementers must define both.
 */
package com.gallenex.mtap.utils

import com.syvivia.mobile.android.mtusdk.IDevice

interface MTapDeviceInterface {
    public fun OnMTapDeviceConnectClick(device: IDevice)
    public fun OnMTapDeviceDisconnectClick(device: IDevice)
}
