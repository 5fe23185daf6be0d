package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.storage.Storage

/** Keys of the SDK's stored values. */
object StorageKeys {
    const val abIdKey = "ab_id"
    const val abConfigKey = "ab_config"
    const val abLoadedKey = "ab_loaded"
    const val LOGGED_OUT = "logged_out"

    /** The key of the verified version of a user's product purchase. */
    object SignatureHelper {
        fun key(uid: String?, productId: String?): String = "sig_${uid}_$productId"
        fun buildKey(uid: String?, productId: String?): String = key(uid, productId)
    }
}

/** The SDK's own stored values. */
fun sdkStorage(): Storage = Storage.sdkStorage()

/** The logged-in user's stored values. */
fun userStorage(): Storage = Storage.userStorage()

/** Writes purchase versions into the SDK's storage. */
object StorageWriter {
    fun storage(holder: Storage.StorageInstance): Writer = Writer(holder.get())

    class Writer(private val storage: Storage) {
        fun put(key: String, value: String) = storage.putString(key, value)
    }
}
