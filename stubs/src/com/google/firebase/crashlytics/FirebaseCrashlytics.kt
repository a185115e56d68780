// Stand-in for Firebase Crashlytics: keeps the custom keys given to setCustomKeys.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = HashMap<String, String>()

    companion object {
        internal val instance = FirebaseCrashlytics()
    }
}

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: String) {
        crashlytics.customKeys[key] = value
    }
}

fun FirebaseCrashlytics.setCustomKeys(init: KeyValueBuilder.() -> Unit) {
    KeyValueBuilder(this).init()
}
