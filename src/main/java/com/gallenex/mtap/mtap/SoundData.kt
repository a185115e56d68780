package com.gallenex.mtap.mtap

import com.gallenex.mtap.forte.MTParser
import com.syvivia.mobile.android.mtusdk.IData

class SoundData : IData {
    var soundLevel = "2"

    override fun StringValue(): String {
        return soundLevel
    }

    override fun ByteArray(): ByteArray {
        return MTParser.getByteArrayFromHexString(soundLevel)
    }

    /**
     * Returns the same instance rather than a copy, so a change to soundLevel through the clone
     * also shows on the original.
     */
    override fun Clone(): IData {
        return this
    }
}
