package com.ralnotra.sdk

import android.content.ActivityNotFoundException
import android.content.Intent
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.init.LaunchHandler
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.getJsonObject
import com.ralnotra.sdk.common.util.getLong
import com.ralnotra.sdk.common.util.getString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The modules of the jobs that have no module of their own: links into the app, role and game
 * events, server time, sharing and the leaderboard. mainSDKInit registers them with the others.
 */
internal object SdkModules {
    private val LOG = ClassLogger(SdkModules::class)
    private const val EVENT_PATH = "/flowsdk/event"

    fun modules(): List<EventListener> = listOf(LinkModule(), ServerModule(), ShareModule(), LeaderboardModule())

    /** The game's role, as ad and purchase reports read it through AdConfig.loginInfo. */
    object RoleInfo {
        @Volatile
        private var role: Triple<String, String, String>? = null

        fun set(roleId: String, roleName: String, serverId: String) {
            role = Triple(roleId, roleName, serverId)
        }

        fun hasRole() = role != null
        fun roleId(): String? = role?.first
        fun roleName(): String? = role?.second
        fun serverId(): String? = role?.third
        fun userId(): String? = SdkConstants.loginSession.getUid()
    }

    /** POSTs [params] with the app, device and user params to the backend's [path]; [fn] gets ret and content. */
    private fun request(path: String, params: Map<String, Any?>, fn: (Int, JsonObject?) -> Unit) {
        ApiClient.request(HttpRequest("POST", SdkConstants.url(path)), params, 7) { e, res, _ ->
            if (e != null) LOG.warn { "$path failed: ${e.message}" }
            val json = if (e == null) res?.json() else null
            fn(json?.getLong("ret")?.toInt() ?: 0, json?.getJsonObject("content"))
        }
    }

    /** The result of a call on [event]: Success with [data] when ret is 1, else Fail. */
    private fun reply(event: Int, ret: Int, data: Any? = null) {
        if (ret == 1) EventBus.post(event, 1, AdStatus.Success.ordinal, data)
        else EventBus.post(event, 0, AdStatus.Fail.ordinal)
    }

    private abstract class Module : EventListener {
        override fun getPendingEvents(): List<EventDescriptor<*>> = emptyList()
        override fun setupQueue(bus: EventRegistry) {}
    }

    /** Hands each link LaunchHandler keeps to the game's active callback, once per link. */
    private class LinkModule : Module() {
        private var callback: ((String, String?) -> Unit)? = null

        override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
            EventHandler<(String, String?) -> Unit, Unit>(LifecycleEvent.ActiveSetCallback.ordinal, { _, cb, _ ->
                callback = cb
                deliver()
            }),
        )

        // LaunchHandler.handle posts each new link as a result on the event.
        override fun setupQueue(bus: EventRegistry) {
            bus.observe(LifecycleEvent.ActiveSetCallback.ordinal) { code, _, _ -> if (code == 1) deliver() }
        }

        /** The link's invite message ("msg") and id ("id"); the link stays kept until a callback is set. */
        private fun deliver() {
            val cb = callback ?: return
            val uri = LaunchHandler.takePendingUri() ?: return
            LOG.info { "active link=$uri" }
            cb(uri.getQueryParameter("msg") ?: "", uri.getQueryParameter("id"))
        }
    }

    /** Role data, game events and the server's time, which need the settings that init loads. */
    private class ServerModule : Module() {
        override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
            EventHandler<Triple<String, String, String>, Unit>(LifecycleEvent.PushRoleData.ordinal, { id, role, _ ->
                RoleInfo.set(role.first, role.second, role.third)
                val data = mapOf("role_id" to role.first, "role_name" to role.second, "server_id" to role.third)
                request(EVENT_PATH, mapOf("event" to "role", "data" to data)) { ret, _ -> reply(id, ret) }
            }).dependsOn(LifecycleEvent.Init.ordinal),
            EventHandler<Pair<String, Map<String, Any?>>, Unit>(LifecycleEvent.PushEvent.ordinal, { id, event, _ ->
                request(EVENT_PATH, mapOf("event" to event.first, "data" to event.second)) { ret, _ -> reply(id, ret) }
            }).dependsOn(LifecycleEvent.Init.ordinal),
            EventHandler<Any?, Long>(LifecycleEvent.GetTime.ordinal, { id, _, _ ->
                request("/sdk/api/time", emptyMap()) { ret, content ->
                    val time = content?.getLong("time")
                    reply(id, if (time == null) 0 else ret, time)
                }
            }, mode = 0).dependsOn(LifecycleEvent.Init.ordinal),
        )
    }

    /** Shares the game's text and link through the system's share sheet, from the current activity. */
    private class ShareModule : Module() {
        override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
            EventHandler<Flow998_SocialShareOptions, Unit>(LifecycleEvent.SocialShare.ordinal, { id, options, _ ->
                share(id, options)
            }),
        )

        private fun share(id: Int, options: Flow998_SocialShareOptions) {
            val activity = ActivityHolder.currentActivity
            if (activity == null) {
                EventBus.post(id, 0, AdStatus.NotReady.ordinal)
                return
            }
            val text = listOfNotNull(options.text, options.url).filter { it.isNotEmpty() }.joinToString(" ")
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            options.title?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            try {
                activity.startActivity(Intent.createChooser(intent, options.title))
                EventBus.post(id, 1, AdStatus.Success.ordinal)
            } catch (e: ActivityNotFoundException) {
                ErrorReporter.report(e)
                EventBus.post(id, 0, AdStatus.Fail.ordinal)
            }
        }
    }

    /** The leaderboard on the server: the user's scores, profile and the ranks around the user. */
    private class LeaderboardModule : Module() {
        private var options: Flow998_LbQueryInitOptions? = null

        override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
            EventHandler<Flow998_LbQueryInitOptions, Unit>(LifecycleEvent.LbQueryInit.ordinal, { id, o, _ ->
                options = o
                EventBus.post(id, 1, AdStatus.Success.ordinal)
            }),
            EventHandler<Int, Unit>(LifecycleEvent.LbScore.ordinal, { id, score, _ ->
                val type = (options?.type ?: Flow998_LbQueryInitOptions.Type.global).name
                request("/sdk/lb/score", mapOf("type" to type, "score" to score)) { ret, _ ->
                    if (ret != 1) LOG.warn { "lbScore fail,score=$score" }
                    reply(id, ret)
                }
            }).dependsOn(LifecycleEvent.Login.ordinal),
            EventHandler<Boolean, Flow998_DataLbQuery>(LifecycleEvent.LbGlobalQuery.ordinal, { id, up, _ -> query(id, up) })
                .dependsOn(LifecycleEvent.Login.ordinal),
            EventHandler<Flow998_LbUserUpdateOptions, Unit>(LifecycleEvent.LbUserUpdate.ordinal, { id, o, _ ->
                val params = LinkedHashMap<String, Any?>()
                if (o.hasName()) params["name"] = o.name
                if (o.hasPhoto()) params["photo"] = o.photo
                if (o.hasCountry()) params["country"] = o.country
                request("/sdk/lb/user", params) { ret, _ -> reply(id, ret) }
            }).dependsOn(LifecycleEvent.Login.ordinal),
        )

        /**
         * Asks for a page of [Flow998_LbQueryInitOptions.size] ranks: with [up], from numOfBeforeUser
         * ranks above the user (-1: from the top); otherwise from the top.
         */
        private fun query(id: Int, up: Boolean) {
            val o = options
            if (o == null) {
                LOG.warn { "lbGlobalQuery before lbQueryInit" }
                EventBus.post(id, 0, AdStatus.NotReady.ordinal)
                return
            }
            val params = mapOf("type" to o.type.name, "size" to o.size, "before" to if (up) o.numOfBeforeUser else -1)
            request("/sdk/lb/query", params) { ret, content ->
                val list = (content?.get("list") as? JsonArray)?.mapNotNull { it as? JsonObject }?.map {
                    Flow998_DataLbQuery.Item(
                        it.getLong("rank")?.toInt() ?: 0, it.getString("uid") ?: "", it.getString("name") ?: "",
                        it.getString("photo") ?: "", it.getString("country") ?: "", it.getLong("score") ?: 0L,
                    )
                }
                if (content == null || list == null) reply(id, 0)
                else reply(id, ret, Flow998_DataLbQuery(content.getJsonObject("user")?.getLong("rank")?.toInt() ?: -1, list))
            }
        }
    }
}
