package com.ralnotra.sdk.business

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus

/** An activity result as the game activity forwards it. */
data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** The events on which the activity lifecycle is posted. */
object EventTypes {
    fun activityResult(): Int = LifecycleEvent.ActivityResult.ordinal
    fun destroy(): Int = LifecycleEvent.OnDestroy.ordinal
    fun pause(): Int = LifecycleEvent.OnPause.ordinal
}

/**
 * Activity requests: the callback id waiting on each request code's result, and the store
 * requests, which are held while a full-screen ad covers the game ([reset]) and run on [release].
 */
object ActivityRequestRegistry {
    val requests: MutableMap<Int, Int> = java.util.concurrent.ConcurrentHashMap()
    private val held = ArrayList<Pair<Int, () -> Unit>>()
    private var holding = 0

    fun put(requestCode: Int, callbackId: Int) {
        requests[requestCode] = callbackId
    }

    /** Runs [block] now, or on [release] while held; a failure posts null to [callbackId]. */
    fun submit(callbackId: Int, block: () -> Unit) {
        synchronized(held) {
            if (holding > 0) {
                held.add(callbackId to block)
                return
            }
        }
        run(callbackId, block)
    }

    private fun run(callbackId: Int, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            EventBus.post(callbackId, null)
        }
    }

    fun reset() {
        synchronized(held) { holding++ }
    }

    fun release() {
        val ready = synchronized(held) {
            if (holding > 0) holding--
            if (holding > 0) return
            held.toList().also { held.clear() }
        }
        ready.forEach { run(it.first, it.second) }
    }

    /** Whether the app declares an AdMob application id in its manifest. */
    fun admobEnabled(activity: Activity): Boolean = try {
        activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData?.containsKey("com.google.android.gms.ads.APPLICATION_ID") == true
    } catch (e: Throwable) {
        false
    }
}

/** Callback ids that wait for the start-up work ([com.ralnotra.sdk.business.init.Kernel]). */
object ListenerHandles {
    private val ids = ArrayList<Int>()

    fun track(id: Int) = synchronized(ids) { ids.add(id) }

    /** Posts [success] to every tracked id once, then forgets them. */
    fun finish(success: Boolean) {
        val list = synchronized(ids) { ids.toList().also { ids.clear() } }
        list.forEach { EventBus.post(it, success) }
    }
}
