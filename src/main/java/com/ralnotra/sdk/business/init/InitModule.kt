/*
 * Handles the SDK's lifecycle events: it sets up error naming and initial state on create, runs
 * the one-time init setup on the first init call, and reports "faid" analytics events. `onCreate`
 * may start `Flow998_SDK.init` and then login in the background when the remote config has
 * `autoStart` set. `callInit` runs its setup steps in a fixed order the first time, then builds
 * `Flow998_DataInit` and dispatches it with a Success status. The `created` and `inited` flags,
 * `initConfig` and `abTestHandler` are shared by these handlers, so the setup runs only once.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.Flow998_DataInit
import com.ralnotra.sdk.Flow998_InitOptions
import com.ralnotra.sdk.Flow998_SDK
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.business.down.PushDispatcher
import com.ralnotra.sdk.business.push.AnalyticsSender
import com.ralnotra.sdk.business.push.PushManager
import com.ralnotra.sdk.common.DeviceInfo
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.Clock

class InitModule : EventListener {
    companion object {
        private val LOG = ClassLogger(InitModule::class)
    }
    /**
     * `initConfig` receives this module and is also passed to `abTestHandler`, so both work on the
     * same configuration object.
     */
    private val initConfig = InitConfig(this)
    private val abTestHandler = AbTestConfigHandler(initConfig, LOG)
    /**
     * `created` makes `onCreate` run once; `inited` decides whether `callInit` runs the full setup
     * or only rebuilds the result.
     */
    private var created = false
    private var inited = false

    override fun getPendingEvents() = observedEvents

    override fun getEventHandlers(): List<EventHandler<*, *>> =
        listOf(
            EventHandler<Any?, Unit>(LifecycleEvent.OnCreate.ordinal, ::onCreate),
            EventHandler<Any?, Unit>(LifecycleEvent.OnResume.ordinal, ::onResume),
            EventHandler<Flow998_InitOptions, Unit>(LifecycleEvent.Init.ordinal, ::callInit, mode = 0)
                .dependsOn(LifecycleEvent.OnCreate.ordinal, LifecycleEvent.OnBecomeActive.ordinal),
            EventHandler<Unit, Unit>(LifecycleEvent.RequestView.ordinal, ::callRequestReview),
            EventHandler<Pair<Int, String>?, Unit>(LifecycleEvent.FAIDReady.ordinal, ::onFAIDReady)
                .dependsOn(LifecycleEvent.Login.ordinal)
        )

    private val observedEvents: List<EventDescriptor<*>>
        get() = emptyList()

    override fun setupQueue(queue: EventRegistry) {
        // `abTestHandler` is registered on the queue so that its own handlers receive events too.
        queue.register(abTestHandler)
        queue.register(initConfig.createEventHandler())
    }

    private fun onCreate(event: Int, data: Any?, context: EventHandlerContext) {
        LOG.debug { "onCreate - ${Clock.isDebug()} - ${AdConfig.sessionId()}" }
        // A repeated `onCreate` is reported and ignored, so `initConfig.onInit` and
        // `PushDispatcher.start` run only once.
        if (created) {
            ErrorReporter.report(ErrorReport("duplicate onCreate"))
            return
        }
        created = true
        ErrorReporter.apply {
            // Debug builds log events by their `LifecycleEvent` name (null for an out-of-range
            // ordinal); other builds log the raw number.
            eventNamer = { ev -> if (!Clock.isDebug()) ev.toString() else LifecycleEvent.entries.getOrNull(ev)?.name }
            // A status ordinal outside `AdStatus` is named as `AdStatus.Unknown`.
            resultNamer = { st -> ResultFactory.nameOf(AdStatus.entries.getOrNull(st) ?: AdStatus.Unknown) }
        }
        initConfig.onInit(data)
        LaunchHandler.shutdown()

        if (AdConfig.remoteConfig().autoStart) {
            TaskExecutor.execute {
                Flow998_SDK.init(AdConfig.appInfo().appKey()) { ret, _, _ ->
                    LOG.info { "autoStart init callback, ret=$ret" }
                    // Login is requested only when the init callback reports 1; any other result
                    // ends the auto-start there.
                    if (ret == 1) {
                        Flow998_SDK.login { loginRet, _, _ ->
                            LOG.debug { "autoStart login callback, ret=$loginRet" }
                        }
                    }
                }
            }
        }
        PushDispatcher.start()
    }

    private fun onResume(event: Int, data: Any?, context: EventHandlerContext) {
        LOG.debug { "onResume" }
        // `onResume` does no work beyond marking its own event handled.
        context.registry.markHandled(intArrayOf(event))
    }

    private fun callInit(event: Int, options: Flow998_InitOptions, context: EventHandlerContext) {
        LOG.debug { "callInit,inited=$inited" }
        // Sets `inited` before dispatching, so every later `callInit` skips setup and goes
        // straight to this block.
        val proc: () -> Unit = {
            val initData = Flow998_DataInit(
                DeviceInfo.deviceId(),
                AdConfig.appInfo().appId,
                options.appv,
                AdConfig.appInfo().appKey(),
                AdConfig.appInfo().channel,
                AdConfig.remoteConfig().loginTypes().joinToString(","),
                Clock.isDebug(),
                DeviceInfo.platform == "android" && AdConfig.readyState.value,
                false
            )
            inited = true
            LOG.debug { "callInit,inited=$inited,data=${initData}" }
            EventBus.post(event, 1, AdStatus.Success.ordinal, initData)
        }

        // On the first call, the app version is stored before `InitSettings` load, and
        // `readyState` is copied from the push manager only after `onInitWithOptions`. `proc` reads
        // `readyState.value` when it runs through `runAfterInit`.
        if (!inited) {
            AdConfig.appInfo().setAppVersion(options.appv)
            InitSettings.load()
            initConfig.prepare()
            abTestHandler.applyRemoteConfig()
            abTestHandler.applyLoginTypes()
            initConfig.onInitWithOptions(options)
            AdConfig.readyState.value = PushManager.get().isReady()
            abTestHandler.setupAbTest()
            initConfig.runAfterInit(proc)
        } else {
            // Later calls rebuild the data from current values and dispatch it at once.
            proc()
        }
    }

    private fun callRequestReview(event: Int, unit: Unit, context: EventHandlerContext) {
        initConfig.requestReviewOrOpenStore()
    }

    private fun onFAIDReady(event: Int, pair: Pair<Int, String>?, context: EventHandlerContext) {
        // Kind 1 sends empty data and kind 2 sends "mst". Kind 3, null and other kinds are dropped
        // when `loginLimiter` bit 2 is set; otherwise 3 sends "rg" and the rest send empty data.
        val data = when (pair?.first) {
            1 -> emptyMap<String, Any>()
            2 -> mapOf("mst" to pair!!.second)
            3 -> {
                if (AdConfig.loginLimiter.isSet(2)) return
                mapOf("rg" to pair!!.second)
            }
            null -> {
                if (AdConfig.loginLimiter.isSet(2)) return
                emptyMap<String, Any>()
            }
            else -> {
                if (AdConfig.loginLimiter.isSet(2)) return
                emptyMap<String, Any>()
            }
        }
        // Posts to the `/flowsdk/event` path on `serverUrl` with one retry allowed.
        AnalyticsSender.send(
            AdConfig.serverUrl(),
            AnalyticsSender.EVENT_PATH,
            mapOf("event" to "faid", "data" to data),
            retryCount = 1
        )
    }
}
