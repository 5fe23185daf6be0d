// Stand-in for Firebase Messaging's client (push registration, not served here): hands out one
// registration token per process, as the messaging service would.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val token: String by lazy { "stub-" + UUID.randomUUID().toString().replace("-", "") }

    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
