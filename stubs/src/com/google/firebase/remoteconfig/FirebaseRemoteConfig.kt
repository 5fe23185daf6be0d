// Stand-in for Firebase Remote Config (not served here): serves the values set on it by a test or
// the example host, and "" for any other key; fetching completes at once.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {

    private val values = ConcurrentHashMap<String, String>()

    fun getString(key: String): String = values[key] ?: ""

    /** Sets the value later served for [key] (what the console would publish). */
    fun setValue(key: String, value: String) {
        values[key] = value
    }

    /** Nothing to fetch: the set values are already active, so the task succeeds with true. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
