/*
 * Shows an update prompt over the current activity through TaskExecutor; confirming opens the
 * given URL, or the app's store page, in a new task. A forced prompt cannot be cancelled and has
 * no second button, and any failure while building or showing it is reported instead of thrown.
 */
package com.ralnotra.sdk.business

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.ResourceHelper

/** The settings' "update": asks the player to update the app, and a forced update cannot be skipped. */
object UpdateHandler {
    fun applyUpdateConfig(force: Boolean, url: String?) = TaskExecutor.execute {
        val activity = ActivityHolder.currentActivity ?: return@execute
        // A null or empty url falls back to this package's Google Play listing.
        val target = url?.takeIf { it.isNotEmpty() }
            ?: "https://play.google.com/store/apps/details?id=${activity.packageName}"
        try {
            val builder = AlertDialog.Builder(activity).setMessage(ResourceHelper.getString(activity, "flow998_res_text_ui_update_tips"))
                .setCancelable(!force)
                .setPositiveButton(ResourceHelper.getString(activity, "flow998_res_text_ui_update_confirm")) { _, _ ->
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            // The null listener means this button only closes the dialog.
            if (!force) builder.setNegativeButton(ResourceHelper.getString(activity, "flow998_res_text_ui_exit_cancel"), null)
            builder.show()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }
}
