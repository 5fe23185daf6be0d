/*
 * Shows a yes/no dialog whose texts are string resources found by name; confirming calls
 * finishAffinity on that activity.
 */
package com.ralnotra.sdk.helper.dialog

import android.app.AlertDialog
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.helper.ResourceHelper

/** Asks whether to leave the game when back is pressed (settings return_exit "1"). */
class ExitDialog {
    fun show() {
        // With no current activity no dialog is shown; the activity read here is the one finished
        // on confirm.
        val activity = ActivityHolder.currentActivity ?: return
        AlertDialog.Builder(activity)
            .setMessage(ResourceHelper.getString(activity, "flow998_res_text_ui_exit_tips"))
            .setNegativeButton(ResourceHelper.getString(activity, "flow998_res_text_ui_exit_cancel"), null)
            .setPositiveButton(ResourceHelper.getString(activity, "flow998_res_text_ui_exit_confirm")) { _, _ ->
                activity.finishAffinity()
            }
            .show()
    }
}
