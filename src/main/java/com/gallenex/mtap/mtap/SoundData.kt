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

    /** A copy: a change to the clone's soundLevel leaves the original as it was. */
    override fun Clone(): IData {
        return SoundData().also { it.soundLevel = soundLevel }
    }
}
