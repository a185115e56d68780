// Stand-in for Firebase Timestamp: a point in time as seconds and nanoseconds since the epoch.
package com.google.firebase

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    companion object {
        @JvmStatic
        fun now(): Timestamp {
            val ms = System.currentTimeMillis()
            return Timestamp(ms / 1000, (ms % 1000).toInt() * 1_000_000)
        }
    }
}
