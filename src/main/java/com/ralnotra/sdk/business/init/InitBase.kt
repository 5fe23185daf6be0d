package com.ralnotra.sdk.business.init

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Flow998_InitOptions
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.ListenerHandles
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.util.Clock
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/** The start-up steps InitModule runs; InitConfig adds its own around them. */
abstract class InitBase {
    @Volatile
    private var lastFetch = 0L

    /** The game activity was created: it becomes current and the settings are read. */
    open fun onInit(arg: Any?) {
        if (arg is Activity) ActivityHolder.currentActivity = arg
        InitState.instance.state().value = InitState.CREATED
        // The game is active from its first resume on; init waits for that.
        EventBus.waitFor(LifecycleEvent.OnResume.ordinal, Int.MAX_VALUE / 1000) { resumed ->
            if (resumed) EventBus.markHandled(intArrayOf(LifecycleEvent.OnBecomeActive.ordinal))
        }
    }

    open fun onInitWithOptions(data: Flow998_InitOptions) {
        InitState.instance.state().value = InitState.INITED
    }

    abstract fun onStop(arg: Any?)
    abstract fun runAfterInit(action: () -> Unit)
    abstract fun enableGoogleLogin()

    /** True while the start-up work that init's result waits for still runs. */
    fun isSetupRunning(): Boolean = Kernel.getInstance().isRunning()

    /** Starts the start-up work; AppSetup ends it. */
    fun prepare() = Kernel.getInstance().begin()

    /**
     * Fetches remote config and posts a [RemoteConfigResult] to [callbackId]: 1 fetched, 0 failed,
     * 2 fetched less than [minIntervalSec] (default an hour) ago, to retry at retryAt.
     */
    fun requestRemoteConfig(callbackId: Int, minIntervalSec: Int?) {
        val wait = (minIntervalSec ?: 3600) * 1000L
        val last = lastFetch
        if (last > 0 && Clock.now() - last < wait) {
            EventBus.post(callbackId, RemoteConfigResult(2, last + wait))
            return
        }
        TaskExecutor.execute {
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) lastFetch = Clock.now() else task.exception?.let { ErrorReporter.report(it) }
                EventBus.post(callbackId, RemoteConfigResult(if (task.isSuccessful) 1 else 0, 0L))
            }
        }
    }

    class RemoteConfigResult(val status: Int, val retryAt: Long)
}

/** How far the game has come: 1 or less means no game activity runs yet. */
class InitState private constructor() {
    private val state = atomic(0)
    fun state(): AtomicInt = state

    companion object {
        const val CREATED = 2
        const val INITED = 3
        val instance = InitState()
    }
}

/** The start-up work init's result waits for; its waiters are in [ListenerHandles]. */
class Kernel private constructor() {
    @Volatile
    private var running = false

    fun begin() {
        running = true
    }

    fun isRunning() = running

    fun finish(success: Boolean) {
        running = false
        ListenerHandles.finish(success)
    }

    /** Ends work left from an earlier game activity: its waiters get a failure. */
    fun shutdown() {
        if (running) finish(false)
    }

    companion object {
        private val instance = Kernel()
        fun getInstance() = instance
    }
}

/** Checks off the main thread that the settings and the device id are there before init answers. */
class AppSetup {
    fun start() = TaskExecutor.runAsync {
        val ok = try {
            com.ralnotra.sdk.common.DeviceInfo.deviceId()
            InitSettings.getString("app_key").isNotEmpty()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            false
        }
        if (!ok) ErrorReporter.report(com.ralnotra.sdk.common.ErrorReport("app setup failed", "app_key missing"))
        TaskExecutor.execute { Kernel.getInstance().finish(ok) }
    }
}
