package com.ralnotra.sdk.common

import com.ralnotra.sdk.common.storage.Storage
import java.util.Locale
import java.util.UUID

/** This device as the SDK reports it. */
object DeviceInfo {
    const val platform = "android"

    /** The device's language tag, e.g. "ja-JP". */
    val Language: String get() = getLanguage()

    /** An id made on first use and kept in storage, so it stays the same across runs. */
    @Synchronized
    fun deviceId(): String {
        val storage = Storage.sdkStorage()
        return storage.getString("device_id") ?: UUID.randomUUID().toString().also { storage.putString("device_id", it) }
    }
}

fun getLanguage(): String = Locale.getDefault().toLanguageTag()
