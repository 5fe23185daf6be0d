// Stand-in for Firebase Analytics (not served here): keeps the user id, user properties and
// logged events in memory, where the real one would queue them for upload; the app instance id is
// made once per install and kept in the app's preferences.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor(private val context: Context) {

    private var userId: String? = null
    private val userProperties: MutableMap<String, String> = ConcurrentHashMap()
    private val events: MutableList<Pair<String, Bundle?>> = CopyOnWriteArrayList()

    fun getAppInstanceId(): Task<String> {
        val prefs = context.getSharedPreferences("firebase_analytics_stub", Context.MODE_PRIVATE)
        val id = prefs.getString("app_instance_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                prefs.edit().putString("app_instance_id", it).apply()
            }
        return Tasks.forResult(id)
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: synchronized(this) {
                instance ?: FirebaseAnalytics(context.applicationContext ?: context).also { instance = it }
            }
    }
}
