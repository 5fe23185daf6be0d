package com.ralnotra.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.ralnotra.sdk.common.ActivityHolder

/** Key/value settings in a SharedPreferences file, so they outlive the app's process. */
class Storage(private val file: String) {
    private fun prefs(): SharedPreferences = ActivityHolder.context!!.getSharedPreferences(file, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs().getString(key, null)

    fun putString(key: String, value: String?) {
        prefs().edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = prefs().getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }

    /** The SDK's store as passed to StorageWriter. */
    object StorageInstance {
        fun get(): Storage = sdkStorage()
    }

    companion object {
        private val sdk = Storage("flow998_sdk")
        private val user = Storage("flow998_user")

        /** The SDK's own settings. */
        fun sdkStorage(): Storage = sdk

        /** The signed-in user's records. */
        fun userStorage(): Storage = user

        /** The SDK's settings, or null before the app's context is known. */
        fun instance(): Storage? = if (ActivityHolder.context == null) null else sdk
    }
}
