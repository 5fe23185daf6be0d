package com.ralnotra.sdk.business.charge

import kotlinx.serialization.json.JsonObject

internal object JsonCallback {

    /**
     * Invokes the callback immediately; the payload is not used.
     * @param json unused payload
     * @param callback callback to invoke immediately
     */
    fun runCallback(json: JsonObject?, callback: () -> Unit) {
        callback()
    }
}
