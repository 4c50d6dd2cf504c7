// Stand-in for Firebase Cloud Messaging, which can't run here: it hands this install a push token
// (random, kept for the process) so AppViewModel.registerPush reaches the server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val installToken = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
