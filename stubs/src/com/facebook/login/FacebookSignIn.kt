// Stand-in for Facebook sign-in (the Facebook app/service is not available here): the account
// signed in on this device is kept in the app's preferences; signing in hands back its access
// token, signing out forgets it, so the next sign-in is a new account.
package com.facebook.login

import android.app.Activity
import android.content.Context
import java.util.UUID

object FacebookSignIn {
    private const val PREFS = "facebook_sign_in"

    fun signIn(activity: Activity, callback: (accessToken: String?, error: Throwable?) -> Unit) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
            ?: ("fb." + UUID.randomUUID().toString().replace("-", "")).also { prefs.edit().putString("token", it).apply() }
        callback(token, null)
    }

    fun signOut(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit()
}
