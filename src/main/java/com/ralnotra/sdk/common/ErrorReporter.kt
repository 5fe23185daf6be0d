package com.ralnotra.sdk.common

import com.ralnotra.sdk.business.push.AnalyticsSender
import com.ralnotra.sdk.common.logger.AppLogger
import kotlinx.atomicfu.atomic

/** Where failures go: the log, and the runtime-log upload when remote config turns it on. */
object ErrorReporter {
    /** Names an event id in logs; InitModule sets it. */
    var eventNamer: (Int) -> String? = { it.toString() }

    /** Names a result status ordinal: the msg callers get with a result. InitModule sets it. */
    var resultNamer: (Int) -> String? = { it.toString() }

    /** Remote config enable_push_runtime_log: reports also go to the backend's event route. */
    val pushRuntimeLogEnabled = atomic(false)

    fun report(t: Throwable) {
        AppLogger.error(t) { "report,${t.message}" }
        if (pushRuntimeLogEnabled.value) AnalyticsSender.send("runtime_log", mapOf("type" to t.javaClass.simpleName, "message" to t.message))
    }

    /** The text for a result's data: an error's message, else the data itself. */
    fun messageOf(data: Any?): String = when (data) {
        null -> ""
        is Throwable -> data.message ?: data.toString()
        else -> data.toString()
    }
}
