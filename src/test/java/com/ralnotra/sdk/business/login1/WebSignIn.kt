package com.ralnotra.sdk.business.login1

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.Flow998_ReceiverActivity
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays the browser's and Android's part of a web sign-in that [game] started: the sign-in page
 * sends [code] (none: the user declined) to the backend's redirect, whose deep link comes back
 * through Flow998_ReceiverActivity to the waiting Flow998_AuthorizationActivity, and its result
 * goes to [game] as Android delivers it.
 */
internal fun webSignIn(game: Activity, code: String?) {
    val started = shadowOf(game).nextStartedActivityForResult
    val auth = Robolectric.buildActivity(Flow998_AuthorizationActivity::class.java, started.intent).setup()
    val page = shadowOf(auth.get()).nextStartedActivity.data!!
    val redirect = page.getQueryParameter("redirect_uri") + (code?.let { "?code=$it" } ?: "")
    val back = (URL(redirect).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        getHeaderField("Location")
    }
    val receiver = Robolectric.buildActivity(Flow998_ReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).create()
    auth.pause().stop().newIntent(shadowOf(receiver.get()).nextStartedActivity).restart().resume()
    shadowOf(game).receiveResult(started.intent, shadowOf(auth.get()).resultCode, shadowOf(auth.get()).resultIntent)
}
