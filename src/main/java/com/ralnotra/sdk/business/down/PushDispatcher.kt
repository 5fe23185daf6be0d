package com.ralnotra.sdk.business.down

import android.net.Uri
import com.google.firebase.messaging.FirebaseMessaging
import com.ralnotra.sdk.business.push.AnalyticsSender
import com.ralnotra.sdk.business.push.PushHelper
import com.ralnotra.sdk.business.push.postEvent
import com.ralnotra.sdk.business.init.LaunchHandler
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.AppLogger

/** Push messages and the push token, between Firebase Messaging and the backend. */
object PushDispatcher {
    const val TOKEN_PATH = "/flowsdk/push_token"

    @Volatile
    private var token: String? = null

    /** Gets the messaging token and hands it to the backend. */
    fun start() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
            if (task.isSuccessful) task.result?.let { updateToken(it) }
            else task.exception?.let { ErrorReporter.report(it) }
        }
    }

    /** A data message: reported, shown when it has a title, and its link kept for the game. */
    fun dispatch(data: Map<String, String>) {
        AppLogger.info { "push message $data" }
        AnalyticsSender.send("push_receive", data)
        val title = data["title"]
        if (!title.isNullOrEmpty()) PushHelper.get().notify(data.hashCode(), title, data["body"] ?: "")
        data["link"]?.takeIf { it.isNotEmpty() }?.let { LaunchHandler.handle(Uri.parse(it)) }
    }

    /** Sends a new token to the backend once. */
    fun updateToken(token: String) {
        if (token == this.token) return
        this.token = token
        AnalyticsSender.postEvent(TOKEN_PATH, mapOf("push_token" to token), 2)
    }
}
