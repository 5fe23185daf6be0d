/*
 * Holds a launch Uri for one-time pickup, runs a startup native check whose zero result is
 * reported as an error, and forwards shutdown to the Kernel instance.
 */
package com.ralnotra.sdk.business.init

import android.net.Uri
import com.ralnotra.sdk.N1
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.AppLogger

// Launch support: hands off the launch Uri and performs the startup native check.
object LaunchHandler {

private var pendingUri: Uri? = null

/** Stash a launch Uri to be picked up later. */
fun setPendingUri(uri: Uri?) {
    pendingUri = uri
}

/** Consume the pending launch Uri (one-shot). */
fun takePendingUri(): Uri? {
    val uri = pendingUri
    // Cleared on read, so a second call returns null.
    pendingUri = null
    return uri
}

/**
 * Runs the native check and reports a zero result as an error.
 */
fun verifyNative() {
    try {
        val check = N1.e()
        AppLogger.info { "native check=$check" }
        if (check == 0) throw Exception("native check=0")
    } catch (e: Throwable) {
        ErrorReporter.report(e)
    }
}

fun shutdown() {
    Kernel.getInstance().shutdown()
}

/** Keeps a main link for the active callback, and hands it to a callback already waiting. */
fun handle(uri: Uri?) {
    setPendingUri(uri)
    if (uri != null) EventBus.post(LifecycleEvent.ActiveSetCallback.ordinal, 1, AdStatus.Success.ordinal, uri)
}
}
