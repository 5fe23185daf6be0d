/*
 * Shows the login choice dialog for the LoginHandler role, unless an external callback takes over.
 * The inflated layout gets a language-specific agreement block, an optional cancel button and one
 * visible button per requested login type, and choices go back through fn. A login choice is
 * reported only when the agreement checkbox is ticked; otherwise a toast asks for consent and the
 * dialog stays open. Every view lookup needs a non-null ActivityHolder.currentActivity.
 */
package com.ralnotra.sdk.business.login1

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.ralnotra.sdk.Flow998_Login
import com.ralnotra.sdk.Flow998_SDK
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.DeviceInfo
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.helper.ResourceHelper

open class LoginDialog : LoginHandler {

    override fun onLoginUid(uid: String, roleId: String?) {
        // Do nothing
    }

    override fun getLoginTitle(): String? = null

    override fun isLoginEnabled(): Boolean = true

    override fun onLoginMessage(message: String) {
        // Do nothing
    }

    override fun onReset() {
        // Do nothing
    }

    override fun requestLoginInfo(fn: (state: Int) -> Unit) {
        // Passes fn straight to LoginState.checkLoginState, so when fn is invoked and with what
        // state is decided there.
        LoginState.checkLoginState(fn)
    }

    override fun showLoginButtonsDialog(types: List<LoginType>, fn: (type: LoginType?, close: Boolean) -> Unit) {
        AppLogger.d { "showLoginButtonListDialog, type - $types" }

        // A registered callback that returns true has shown its own buttons and owns fn; a missing
        // callback or a false result falls through to the built-in dialog.
        if (Flow998_Login.getCallback()?.showLoginButtons(types, fn) == true) {
            return
        }

        val dialog = Dialog(ActivityHolder.currentActivity!!)

        val view = LayoutInflater.from(ActivityHolder.currentActivity!!).inflate(
            ResourceHelper.getLayoutId(ActivityHolder.currentActivity!!, "flow998_res_login_dialog"),
            null
        )

        val lang = DeviceInfo.Language
        // Any language string containing "ja" selects the ja variant, anything else def; e.g. "ja"
        // looks up flow998_res_login_agree_ja, "en" looks up flow998_res_login_agree_def.
        val langVariant = if (lang.contains("ja")) "ja" else "def"
        val agreements =
            view.findViewById<RelativeLayout>(ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_agree_$langVariant"))
        agreements.visibility = View.VISIBLE

        view.findViewById<Button>(
            ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_button_cancel"),
        ).let { cancelBtn ->
            if (AdConfig.loginSettings().isCancelEnabled()) {
                cancelBtn.visibility = View.VISIBLE
            } else {
                cancelBtn.visibility = View.GONE
            }

            cancelBtn.setOnClickListener {
                // A null type with close set to true tells the caller the user cancelled.
                fn(null, true)
                dialog.dismiss()
            }
        }

        view.findViewById<CheckBox>(
            ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_cb_$langVariant"),
        ).let { cb ->

            view.findViewById<TextView>(
                ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_text_agreement_$langVariant"),
            ).setOnClickListener { openUserAgreement(it) }

            view.findViewById<TextView>(
                ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_text_privacy_$langVariant"),
            ).setOnClickListener { openPrivacyPolicy(it) }

            for (type in types) {
                // Button ids are built from the type's string form, e.g.
                // flow998_res_login_button_fb; a type with no matching view in the layout is
                // skipped.
                val button = view.findViewById<View>(
                    ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_button_$type"),
                ) ?: continue
                button.visibility = View.VISIBLE
                when (type) {
                    LoginType.fb ->
                        button.setBackgroundResource(
                            ResourceHelper.getDrawableId(ActivityHolder.currentActivity!!, "flow998_res_login_btn_fb"),
                        )
                    LoginType.gg ->
                        button.setBackgroundResource(
                            ResourceHelper.getDrawableId(ActivityHolder.currentActivity!!, "flow998_res_login_btn_gg"),
                        )
                    // For huawei the drawable goes on a separate ImageView inside the button
                    // rather than on the button background.
                    LoginType.huawei -> {
                        view.findViewById<ImageView>(
                            ResourceHelper.getViewId(ActivityHolder.currentActivity!!, "flow998_res_login_button_huawei_res"),
                        ).setImageResource(
                            ResourceHelper.getDrawableId(ActivityHolder.currentActivity!!, "flow998_res_login_btn_huawei"),
                        )
                    }

                    LoginType.guest -> Unit
                    else -> {
                        // Other types are logged and skip the listener, so their view, already
                        // made visible, does not respond to clicks.
                        AppLogger.e { "showLoginButtonsDialog type not support set background type=$type" }
                        continue
                    }
                }

                button.setOnClickListener {
                    onLoginTypeClick(cb, fn, type, dialog, it)
                }
            }
        }

        dialog.setContentView(view)

        // Stretches the content to the full display width; assigning layoutParams back makes the
        // view pick up the change.
        view.layoutParams.let {
            it.width = ActivityHolder.currentActivity!!.resources.displayMetrics.widthPixels
            view.layoutParams = it
        }

        dialog.getWindow()?.setGravity(
            Gravity.CENTER,
        )
        dialog.show()

        // 设置对话框背景为透明的
        dialog.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置背景透明度为0
        dialog.getWindow()?.setDimAmount(0f)

        // With outside taps and back both disabled, the dialog closes only through the cancel
        // button or a login button pressed with the checkbox ticked.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    companion object {

        private fun onLoginTypeClick(
            cb: CheckBox,
            fn: (type: LoginType?, close: Boolean) -> Unit,
            type: LoginType,
            dialog: Dialog,
            view: View,
        ) {
            // With consent given, fn gets the type with close false and the dialog is dismissed;
            // without it fn is not called and the dialog stays open.
            if (cb.isChecked) {
                fn(type, false)
                dialog.dismiss()
            } else {
                val tip = ResourceHelper.getString(ActivityHolder.currentActivity!!, "flow998_res_text_ui_login_confirm_tips")
                val userAgreement = ResourceHelper.getString(ActivityHolder.currentActivity!!, "flow998_res_text_ui_login_checkbox_user_agreement")
                val userPrivacy = ResourceHelper.getString(ActivityHolder.currentActivity!!, "flow998_res_text_ui_login_checkbox_privacy_agreement")
                // Joins tip, a space, then agreement and privacy text separated by &; e.g. tip T,
                // agreement A and privacy P give "T A&P".
                val msg = "$tip $userAgreement&$userPrivacy"
                Toast.makeText(ActivityHolder.currentActivity!!, msg, Toast.LENGTH_SHORT).show()
            }
        }

        private fun openPrivacyPolicy(view: View) {
            // Opens the SDK's privacy URL in whatever app handles ACTION_VIEW; any failure to
            // start it, such as no handler, is swallowed, so the tap does nothing.
            val webpage = Uri.parse(Flow998_SDK.getPrivacyURL())
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            try {
                ActivityHolder.currentActivity!!.startActivity(intent)
            } catch (e: Throwable) {
            }
        }

        private fun openUserAgreement(view: View) {
            val webpage: Uri = Uri.parse(Flow998_SDK.getUserURL())
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            try {
                ActivityHolder.currentActivity!!.startActivity(intent)
            } catch (e: Throwable) {
            }
        }
    }
}
