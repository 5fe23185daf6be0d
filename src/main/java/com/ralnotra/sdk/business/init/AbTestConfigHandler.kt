/*
 * Fetches the remote AB-test configuration, applies selected remote flags to ad and logging
 * settings, and answers AbtestConfig and AbtestConfigStop events. setupAbTest must run first: it
 * hooks settings changes, starts an initial remote-config request that sets abTestReady, and
 * restores the stored ab_id. An AbtestConfig call either serves the cached map or registers a
 * callback that builds the map from two remote JSON entries. That callback is posted at once when
 * config is ready, and otherwise by a retry loop, a timer or a stop event. Every path ends in
 * saveAbTestConfig, which posts the result and may announce a new ab_id.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.LoginTypeCodec
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.UpdateHandler
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * AB test config: fetch remote AB config (+ cache it), apply remote config, and handle
 * the AbtestConfig/AbtestConfigStop events plus the login_types/update settings.
 */
class AbTestConfigHandler(
    private val initConfig: InitConfig,
    private val logger: ClassLogger
) : EventListener {
    /**
     * Set once a remote-config request reports status 1, so later AbtestConfig calls complete
     * immediately instead of waiting.
     */
    private var abTestReady = false
    private var abTestLoaded = false
    /**
     * Callback id of the AbtestConfig request still waiting on remote config; cleared when that
     * callback runs, so a stop event after completion posts nothing.
     */
    private var pendingRequestId: Int? = null

    /** Registers the settings listener, requests remote config and restores the stored ab_id. */
    fun setupAbTest() {
        InitSettings.addListener {
            // Only a settings notification of 1 reapplies login types and the update setting.
            if (it == 1) {
                applyLoginTypes()
                val update = InitSettings.getString("update").trim()
                if (update.isNotEmpty()) {
                    // For "1,x" this calls applyUpdateConfig(true, "x"); a single field "0" gives
                    // false and a null second part.
                    val parts = update.split(',')
                    UpdateHandler.applyUpdateConfig(parts[0] == "1", parts.getOrNull(1))
                }
            }
        }

        initConfig.requestRemoteConfig(EventBus.register { _, res: InitBase.RemoteConfigResult, _ ->
            if (res.status == 1) {
                abTestReady = true
                applyRemoteConfig()
            }
        }, null)

        // Restores the last saved ab_id so it is available before any new config arrives.
        AdConfig.abIdHolder().update(Storage.sdkStorage().getString(StorageKeys.abIdKey))
    }

    fun applyRemoteConfig() {
        ErrorReporter.pushRuntimeLogEnabled.value =
            InitConfig.getRemoteConfigString("enable_push_runtime_log") == "1"
        // Non-numeric or empty values leave the current timeout unchanged.
        InitConfig.getRemoteConfigString("ad_load_timeout").toIntOrNull()?.let {
            AdConfig.adLoadTimeout.value = it
        }
        // The flag is only ever switched on here; a later "0" does not turn it off.
        if (InitConfig.getRemoteConfigString("enable_douebl_banner") == "1") {
            AppLogger.debug { "initValues [remoteconfig]enable_douebl_banner=1" }
            AdConfig.doubleBannerEnabled.value = true
        }
    }

    fun applyLoginTypes() {
        val loginTypes = InitSettings.getString("login_types")
        if (loginTypes.isNotEmpty()) {
            val list = LoginTypeCodec.parse(loginTypes)
            if (list.isNotEmpty()) {
                AdConfig.loginSettings().setLoginTypes(list)
                // Google login is enabled only when at least one login type parsed.
                initConfig.enableGoogleLogin()
            }
        }
    }

    /** Re-apply remote config + login_types from current settings. */
    fun refreshConfig() {
        applyRemoteConfig()
        applyLoginTypes()
    }

    /** Fast-path: emit the cached AB map synchronously. Returns true if served from cache. */
    private fun restoreCachedAbTest(): Boolean {
        val cached = Storage.sdkStorage().getString(StorageKeys.abConfigKey)
        if (cached.isNullOrEmpty()) return false
        try {
            val json = Json.decodeFromString(JsonObject.serializer(), cached)
            val map = HashMap<String, String>(json.size)
            for ((k, v) in json) {
                // Entries whose values are not strings are dropped.
                JsonFields.stringOrNull(v)?.let { map[k] = it }
            }
            val abId = Storage.instance()!!.getString(StorageKeys.abIdKey)
            logger.info { "getAbTestConfigOnce" }
            // save is false because the data came from storage.
            saveAbTestConfig(1, map, abId, false)
            return true
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
        return false
    }

    /** Parses the JSON stored under [key] from remote config and puts its string values into [map]. */
    private fun putAbTestJson(map: MutableMap<String, String>, key: String) {
        val raw = InitConfig.getRemoteConfigString(key)
        if (raw.isEmpty()) return
        ErrorFormatter.parseJson(raw)?.forEach { (k, v) ->
            JsonFields.stringOrNull(v)?.let { map[k] = it }
        }
    }

    private fun callAbtestConfig(id: Int, param: Pair<Boolean, Int>, context: EventHandlerContext) {
        val forceCache = param.first
        // A second component of 0 or less falls back to a 60-second wait.
        val timeoutSec = if (param.second > 0) param.second else 60
        // With forceCache set, a readable cache answers the event at once and no request is made;
        // an empty or unparsable cache falls through to the network path.
        if (forceCache && restoreCachedAbTest()) return

        val requestId = context.registry.register { _, status: Int, _ ->
            logger.debug { "callAbTestConfig,status=$status" }
            pendingRequestId = null
            val map = mutableMapOf<String, String>()
            putAbTestJson(map, "js_content")
            // Keys from ab_content are written after js_content and overwrite duplicates.
            putAbTestJson(map, "ab_content")

            // Once any load has succeeded, the stored flag keeps the result at 1 even when this
            // attempt timed out (3) or was stopped (4); otherwise a first success records the
            // flag.
            val resultCode = if (forceCache || Storage.sdkStorage().getBoolean(StorageKeys.abLoadedKey)) {
                1
            } else if (status == 1) {
                Storage.instance()!!.putBoolean(StorageKeys.abLoadedKey, true)
                1
            } else {
                0
            }
            abTestLoaded = status == 1
            saveAbTestConfig(
                resultCode,
                map,
                InitConfig.getRemoteConfigString("ab_id"),
                forceCache
            )
        }

        // When config is already ready the callback gets status 1 right away; otherwise a timer
        // posts 3 after timeoutSec while the retry loop gets the same budget in milliseconds.
        if (abTestReady) {
            EventBus.post(requestId, 1, true)
        } else {
            TaskExecutor.schedule(timeoutSec.toDuration(DurationUnit.SECONDS)) {
                EventBus.post(requestId, 3, true)
            }
            requestAbTestWithTimeout(requestId, timeoutSec * 1000L)
            pendingRequestId = requestId
        }
    }

    private fun onAbtestConfigStop(id: Int, data: Any?, context: EventHandlerContext) {
        // Posts status 4 to the waiting callback, if any.
        pendingRequestId?.let { EventBus.post(it, 4, true) }
    }

    /** Requests remote config, retrying on failure until it is ready or the time budget runs out. */
    private fun requestAbTestWithTimeout(requestId: Int, remainingMs: Long) {
        val startTime = Clock.now()
        initConfig.requestRemoteConfig(EventBus.register { _, res: InitBase.RemoteConfigResult, _ ->
            val now = Clock.now()
            val status = res.status
            if (status != 1) {
                // Status 2 waits until the returned retryAt time; any other failure waits a fixed
                // 5.2 seconds.
                val delay = if (status != 2) 5200L else res.retryAt - now
                // Budget left after this wait and the time spent on this request; e.g. 60000 ms
                // remaining, 300 ms elapsed and status 0 give 60000 - 5200 - 300 = 54500 ms for
                // the next try.
                val left = remainingMs - delay - (now - startTime)
                if (left > 0L) {
                    TaskExecutor.schedule(delay.toDuration(DurationUnit.MILLISECONDS)) {
                        requestAbTestWithTimeout(requestId, left)
                    }
                } else {
                    // When the budget is exhausted, the failure status itself is posted to the
                    // AbtestConfig callback.
                    EventBus.post(requestId, status, true)
                }
                return@register
            }
            // Success here also reapplies login types, unlike the initial request in setupAbTest.
            abTestReady = true
            applyRemoteConfig()
            applyLoginTypes()
            EventBus.post(requestId, res.status, true)
        }, 0)
    }

    private fun saveAbTestConfig(resultCode: Int, map: Map<String, String>, abId: String?, save: Boolean) {
        // Only the forceCache network path persists; the cache restore passes false.
        if (save) {
            Storage.sdkStorage().putString(StorageKeys.abIdKey, abId ?: "")
            Storage.instance()!!.putString(StorageKeys.abConfigKey, JsonFields.toJson(map).toString())
        }
        logger.info { "handleAbTestConfigCallback,save=$save,map=$map,ab_id=$abId" }
        EventBus.post(LifecycleEvent.AbtestConfig.ordinal, resultCode, AdStatus.Success.ordinal, map)
        // FAIDReady is posted only when a non-empty ab_id differs from the current one, so
        // repeated results with the same id stay silent.
        if (!abId.isNullOrEmpty() && AdConfig.abIdHolder().current() != abId) {
            AdConfig.abIdHolder().update(abId)
            EventBus.post(LifecycleEvent.FAIDReady.ordinal, (1 to null))
        }
    }

    override fun getPendingEvents(): List<EventDescriptor<*>> = listOf()

    /**
     * AbtestConfig handling waits on Init, while the stop event has no dependency.
     */
    override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
        EventHandler<Pair<Boolean, Int>, Unit>(LifecycleEvent.AbtestConfig.ordinal, ::callAbtestConfig).dependsOn(LifecycleEvent.Init.ordinal),
        EventHandler<Any?, Unit>(LifecycleEvent.AbtestConfigStop.ordinal, ::onAbtestConfigStop)
    )

    override fun setupQueue(bus: EventRegistry) {}
}
