// Stand-in for Firebase Cloud Messaging: remembers the topics subscribed to; subscribing always succeeds.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val topics = HashSet<String>()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        // Never fails here, unlike Firebase.
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
