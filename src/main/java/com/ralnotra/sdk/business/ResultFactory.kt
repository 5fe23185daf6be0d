package com.ralnotra.sdk.business

import android.app.AlertDialog
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.CallMessage
import com.ralnotra.sdk.common.event.CallbackMessage
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.util.exit

/** Result messages: a status's message is its name. */
object ResultFactory {
    fun nameOf(status: AdStatus): String = status.name
    fun create(status: AdStatus): String = nameOf(status)
    fun of(status: AdStatus): String = nameOf(status)
    fun messageOf(status: AdStatus): String = nameOf(status)

    /** Shows the server's notice; a forced one cannot be dismissed and ends the app. */
    fun show(title: String?, notice: String, force: Boolean) = TaskExecutor.execute {
        val activity = ActivityHolder.currentActivity ?: return@execute
        try {
            AlertDialog.Builder(activity).setTitle(title).setMessage(notice).setCancelable(!force)
                .setPositiveButton(android.R.string.ok) { _, _ -> if (force) exit() }
                .show()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }
}

/** An ad failure with its status. */
class AdException(val status: AdStatus) : Exception(status.name)

/** A login failure with the status the caller gets. */
class LoginException(val status: AdStatus, message: String? = null) : Exception(message ?: status.name)

/** A login detail the SDK reports to the server (the account of a user from another region). */
class LoginReport(val data: String) {
    override fun toString() = data
}

/** Logout waits while a login, link or unlink call runs. */
fun eventHookCanNotLogout(call: CallMessage<*, *>?, result: CallbackMessage?) {
    if (call != null) EventBus.reset(LifecycleEvent.CanLogout.ordinal)
    else EventBus.markHandled(intArrayOf(LifecycleEvent.CanLogout.ordinal))
}

private var loadingCount = 0
private var loadingDialog: android.app.Dialog? = null

/** Shows a progress indicator over the game while the call runs. */
fun eventHookLoading(call: CallMessage<*, *>?, result: CallbackMessage?) = TaskExecutor.execute {
    if (call != null) {
        if (loadingCount++ > 0) return@execute
        val activity = ActivityHolder.currentActivity ?: return@execute
        loadingDialog = android.app.Dialog(activity).apply {
            setCancelable(false)
            setContentView(android.widget.ProgressBar(activity))
            show()
        }
    } else if (loadingCount > 0 && --loadingCount == 0) {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
