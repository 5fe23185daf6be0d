package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.AppLogger
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's one source of settings: assets/flow998_settings.json, shipped with the app. The
 * server address may be overridden by the system property [SERVER_PROPERTY] (read on each use),
 * so tests and the example host can point the SDK at a stand-in on 127.0.0.1.
 */
object InitSettings {
    const val FILE = "flow998_settings.json"
    const val SERVER_PROPERTY = "flow998.server"

    @Volatile
    private var values: JSONObject? = null
    private val listeners = CopyOnWriteArrayList<(Int) -> Unit>()

    /** Reads the settings file through the app's context and tells listeners 1. */
    fun load() {
        val ctx = ActivityHolder.context ?: return
        try {
            values = JSONObject(ctx.assets.open(FILE).bufferedReader().use { it.readText() })
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            return
        }
        AppLogger.info { "settings loaded, keys=${values?.length()}" }
        listeners.forEach { it(1) }
    }

    /** The setting's text, "" when missing. */
    fun getString(key: String): String {
        if (key == "server") System.getProperty(SERVER_PROPERTY)?.let { return it }
        if (values == null) load()
        return values?.optString(key, "") ?: ""
    }

    operator fun get(key: String): String = getString(key)

    /** [fn] gets 1 on each load, at once when the settings are already loaded. */
    fun addListener(fn: (Int) -> Unit) {
        listeners.add(fn)
        if (values != null) fn(1)
    }
}
