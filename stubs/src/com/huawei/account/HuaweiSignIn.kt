// Stand-in for Huawei account sign-in (the Huawei service is not available here): the account
// signed in on this device is kept in the app's preferences; signing in hands back its access
// token, signing out forgets it, so the next sign-in is a new account.
package com.huawei.account

import android.app.Activity
import android.content.Context
import java.util.UUID

object HuaweiSignIn {
    private const val PREFS = "huawei_sign_in"

    fun signIn(activity: Activity, callback: (accessToken: String?, error: Throwable?) -> Unit) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
            ?: ("hw." + UUID.randomUUID().toString().replace("-", "")).also { prefs.edit().putString("token", it).apply() }
        callback(token, null)
    }

    fun signOut(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit()
}
