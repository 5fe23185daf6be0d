/*
 * The SDK's log: messages are built lazily, only when a sink is there to take them, so logging
 * costs nothing until Flow998_SDKKt adds the Logcat sink.
 */
package com.ralnotra.sdk.common.logger

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

object AppLogger {
    private const val TAG = "Flow998"
    private val sinks = CopyOnWriteArrayList<LogSink>()

    fun addSink(sink: LogSink) {
        sinks.add(sink)
    }

    /** Writes [message] at [level] (android.util.Log levels) to every sink. */
    fun write(level: Int, tag: String, error: Throwable?, message: () -> String) {
        if (sinks.isEmpty()) return
        val text = message()
        sinks.forEach { it.write(level, tag, text, error) }
    }

    fun log(message: () -> String) = write(Log.VERBOSE, TAG, null, message)
    fun debug(message: () -> String) = write(Log.DEBUG, TAG, null, message)
    fun info(message: () -> String) = write(Log.INFO, TAG, null, message)
    fun warn(message: () -> String) = write(Log.WARN, TAG, null, message)
    fun error(error: Throwable? = null, message: () -> String) = write(Log.ERROR, TAG, error, message)
    fun d(message: () -> String) = debug(message)
    fun i(message: () -> String) = info(message)
    fun w(message: () -> String) = warn(message)
    fun e(message: () -> String) = error(null, message)
}

/** A logger that tags its lines with a class name. */
class ClassLogger(type: KClass<*>) {
    private val tag = "Flow998." + (type.simpleName ?: "?")

    fun log(message: () -> String) = AppLogger.write(Log.VERBOSE, tag, null, message)
    fun log(message: String) = log { message }
    fun debug(message: () -> String) = AppLogger.write(Log.DEBUG, tag, null, message)
    fun info(message: () -> String) = AppLogger.write(Log.INFO, tag, null, message)
    fun warn(message: () -> String) = AppLogger.write(Log.WARN, tag, null, message)
    fun error(error: Throwable? = null, message: () -> String) = AppLogger.write(Log.ERROR, tag, error, message)
}
