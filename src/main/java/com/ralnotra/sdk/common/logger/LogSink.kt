package com.ralnotra.sdk.common.logger

import android.util.Log

/** Writes the SDK's log lines to Logcat. */
open class LogSink {
    open fun write(level: Int, tag: String, message: String, error: Throwable?) {
        Log.println(level, tag, if (error == null) message else message + "\n" + Log.getStackTraceString(error))
    }
}
