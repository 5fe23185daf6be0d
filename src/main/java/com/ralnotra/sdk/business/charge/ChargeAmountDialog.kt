/*
 * Shows a modal, non-cancellable dialog that displays the given bitmap at a size derived from
 * ScreenHelper's screen dimensions. Tapping the image opens the given URL through a view intent,
 * and the close button dismisses the dialog. showAmountDialog builds everything on
 * ActivityHolder.currentActivity, which must be non-null or the !! calls throw. Image taps go
 * through openUrl, which starts the intent, then calls ChargeHandler.postPayPopUpClick, and sends
 * any throwable to ErrorReporter.
 */
package com.ralnotra.sdk.business.charge

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.helper.ResourceHelper
import com.ralnotra.sdk.helper.ScreenHelper
import com.safedk.android.utils.Logger

class ChargeAmountDialog {

    fun showAmountDialog(image: Bitmap, url: String) {

        var contentHeight: Double
        var contentWidth: Double
        // screenSize is read as "WxH". For "1080x1920" in portrait, height = 1920 * 0.8 = 1536 and
        // width = 9 * 1536 / 16 = 864 px. A value without "x" or with non-numeric parts throws
        // here.
        val size = ScreenHelper.screenSize.split("x", limit = 2)
        // In landscape the width comes from the first part instead, so a first part of 1920 gives
        // width = 1536 and height = 9 * 1536 / 16 = 864 px.
        if (ScreenHelper.isPortrait) {
            contentHeight = size[1].trim().toInt() * 0.8
            contentWidth = 9 * contentHeight / 16
        } else {
            contentWidth = size[0].trim().toInt() * 0.8
            contentHeight = 9 * contentWidth / 16
        }

        val activity = ActivityHolder.currentActivity!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Back presses and outside taps do not close the dialog, so the close button is the way
        // out offered in this code.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)//设置点击外部是否关闭弹窗

        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.currentActivity!!, "flow998_res_amount_dialog")
        val contentView = LayoutInflater.from(ActivityHolder.currentActivity).inflate(layoutId, null)

        val layout = contentView.findViewById<RelativeLayout>(ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "rel_amount_layout"))
        val params = layout.layoutParams
        // The doubles are truncated to whole pixels, so 864.0 becomes 864. The window is later set
        // to WRAP_CONTENT, which lets this layout's size decide the dialog's size.
        params.width = contentWidth.toInt()
        params.height = contentHeight.toInt()
        layout.layoutParams = params

        val btnClose = contentView.findViewById<Button>(ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "btn_amount_close"))
        btnClose.setOnClickListener { v -> dismissDialog(dialog, v) }

        val ivAd = contentView.findViewById<ImageView>(ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "iv_amount_bg"))
        ivAd.setImageBitmap(image)
        ivAd.setOnClickListener { v -> openUrl(url, v) }

        dialog.setView(contentView)
        // If the activity is finishing, the dialog is built but never shown. Otherwise show() and
        // the window changes run inside the same executor task, with the window adjusted after
        // show().
        if (!ActivityHolder.currentActivity!!.isFinishing) {
            TaskExecutor.execute {
                dialog.show()
                val window = dialog.window
                // A transparent background leaves only the inflated layout visible.
                window?.setBackgroundDrawableResource(android.R.color.transparent)
                window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    companion object {
        private fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored. openUrl never passes null, so an exception from
            // startActivity reaches openUrl's catch.
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }

        private fun dismissDialog(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        private fun openUrl(url: String, view: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                val activity = ActivityHolder.currentActivity!!
                startActivitySafely(activity, intent)
                // The click is reported only if startActivity returned without throwing.
                ChargeHandler.postPayPopUpClick()
            } catch (throwable: Throwable) {
                ErrorReporter.report(throwable)
            }
        }
    }

}
