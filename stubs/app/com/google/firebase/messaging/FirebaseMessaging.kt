// Stand-in for the Firebase Cloud Messaging client, which needs Google Play services and Google's
// servers: it keeps the subscribed topics and one token for the install, and completes the tasks
// with them.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = LinkedHashSet()

    private val installToken = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        /**
         * Unlike Firebase, getInstance here never throws when no FirebaseApp has been initialized.
         */
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
