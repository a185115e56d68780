/*
 * Card-read, message and device connect, disconnect and reset callbacks; every one has an empty
 * default body, so implementers override only those they need.
 */
package com.gallenex.mtap.utils

import com.syvivia.mobile.android.mtusdk.IDevice

interface IMohidPaymentInterface {
    public fun OnForteCardRead(data: String)
    {
    }

    public fun OnForteMessage(message: String)
    {
    }

    public fun OnForteDeviceConnected(device: IDevice)
    {
    }


    public fun OnForteDeviceDisconnected(device: IDevice, reconnect: Boolean)
    {
    }

    public fun OnForteDeviceReset(device: IDevice)
    {
    }

    public fun OnMtapForteCardRead(data: String, device: IDevice)
    {
    }

    public fun OnMtapForteMessage(message: String, device: IDevice)
    {
    }
}
