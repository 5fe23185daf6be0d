/*
 * Firebase Analytics calls are queued until PushManager.start has an instance, then run in the
 * order they were queued. After that they run at once on the caller's thread.
 * PushAnalyticsUploader sets user properties and logs its event through that same queue, so
 * nothing reaches Firebase before start. PushHelper posts tappable notifications, which on API 26
 * and up use the channel that its start creates.
 */
package com.ralnotra.sdk.business.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter

/** Firebase Analytics once started; [subscribe]rs before that wait for it. */
class PushManager private constructor() {
    private var analytics: FirebaseAnalytics? = null
    private val waiting = ArrayList<(FirebaseAnalytics) -> Unit>()

    fun start() {
        val context = ActivityHolder.context ?: return
        val fa = FirebaseAnalytics.getInstance(context)
        // Setting analytics and taking the queue under the same lock that subscribe checks means
        // each callback is either queued and drained here or run by subscribe, never lost.
        val ready = synchronized(waiting) {
            analytics = fa
            waiting.toList().also { waiting.clear() }
        }
        // The callbacks run after the lock is released, each given the same instance.
        ready.forEach { it(fa) }
    }

    fun isReady(): Boolean = analytics != null

    fun subscribe(fn: (FirebaseAnalytics) -> Unit) {
        // With analytics still null, fn is queued and null returns early. With it set, fn runs
        // now.
        val fa = synchronized(waiting) { analytics.also { if (it == null) waiting.add(fn) } } ?: return
        fn(fa)
    }

    /** Logs [event] with [data] to Firebase Analytics. */
    fun log(event: String, data: Map<*, Any?>) = subscribe { fa ->
        fa.logEvent(event, Bundle().apply { data.forEach { (k, v) -> putString(k.toString(), v?.toString()) } })
    }

    companion object {
        private val instance = PushManager()
        fun get() = instance
    }
}

/** The notification channel and notifications of push messages. */
class PushHelper private constructor() {
    fun start() {
        val context = ActivityHolder.context ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            manager(context).createNotificationChannel(
                NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    /** Shows a push message's [title] and [body]; a tap opens the game. */
    fun notify(id: Int, title: String, body: String) {
        val context = ActivityHolder.context ?: return
        try {
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            @Suppress("DEPRECATION")
            val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL) else Notification.Builder(context)
            // An app icon id of 0 falls back to the system's default app icon.
            builder.setContentTitle(title).setContentText(body).setAutoCancel(true)
                .setSmallIcon(if (context.applicationInfo.icon != 0) context.applicationInfo.icon else android.R.drawable.sym_def_app_icon)
            // Using id as the request code gives each notification its own PendingIntent. Without
            // a launch intent the notification is shown with no tap action.
            if (launch != null) builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE))
            manager(context).notify(id, builder.build())
        } catch (e: Throwable) {
            // Any failure while building or posting is reported instead of thrown to the caller.
            ErrorReporter.report(e)
        }
    }

    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        private const val CHANNEL = "flow998_push"
        private val instance = PushHelper()
        fun get() = instance
    }
}

/** Firebase events of the account. */
enum class PushEventType(val event: String) {
    Reg("sign_up"), Login("login"),
}

/** Firebase user properties of the account. */
enum class PushUserProperty(val key: String) {
    UserId("uid"), UserMethod("method"), UserRegTime("reg_time"),
}

object PushAnalyticsUploader {
    /** Sets the user's properties and logs [type] with them. */
    fun fireEvent(type: PushEventType, props: Map<PushUserProperty, Any?>) = PushManager.get().subscribe { fa ->
        props[PushUserProperty.UserId]?.let { fa.setUserId(it.toString()) }
        // Each value is sent as its string; UserId is set both as the user id and as the "uid"
        // property.
        props.forEach { (k, v) -> fa.setUserProperty(k.key, v?.toString()) }
        // The event's params use each property's key, e.g. UserId becomes "uid".
        PushManager.get().log(type.event, props.mapKeys { it.key.key })
    }
}
