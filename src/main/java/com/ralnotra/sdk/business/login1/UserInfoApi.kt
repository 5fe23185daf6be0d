/*
 * Fetches user info from the server, checks a value the server echoes back, and publishes the
 * outcome as an event under the caller's resultTag. requestUserInfo waits for Dispatcher to supply
 * a flag, sends it with the caller's params, and posts null on a request error or empty content. A
 * valid response becomes Data, which handleUserInfo processes on the TaskExecutor: it updates the
 * session token, shows any notice and posts UserInfo. Every path ends in a post on resultTag
 * except a failed data check, which schedules exit instead.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.ResultFactory
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.exit
import com.ralnotra.sdk.common.util.getJsonObject
import com.ralnotra.sdk.common.util.getLongOrDefault
import com.ralnotra.sdk.common.util.getString
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class UserInfoApi {
    /**
     * In test mode null is posted at once and no request is made.
     */
    fun requestUserInfo(uid: String, params: Map<String, Any>, retryCount: Int, resultTag: Int) {
        if (SdkConstants.isTestMode()) {
            EventBus.post(resultTag, null); return
        }
        logger.info { "request start,uid=$uid" }
        Dispatcher.dispatch { simFlag ->
            logger.info { "getSimFlag=$simFlag" }
            // The flag entry goes in first and params are added after it, so a "flag" key in
            // params replaces the dispatcher's value.
            ApiClient.request(
                HttpRequest("POST", SdkConstants.url("/sdk/user/info"), retryCount),
                mutableMapOf<String, Any>("flag" to simFlag).apply { putAll(params) },
                7,
                true,
            ) { e, res, extra ->
                if (e != null) {
                    EventBus.post(resultTag, null)
                    return@request
                }
                res!!
                val json = res.json()!!
                val content = json.getJsonObject("content")
                if (content == null) {
                    ErrorReporter.report(ErrorReport("requestUserInfo_fail", "content empty"))
                    EventBus.post(resultTag, null)
                    return@request
                }
                val data = content.getString("data")
                if (data != null) {
                    val gaid = extra["time"].toString()
                    val splits = ApiClient.parseList(data)
                    logger.info { "handle,content[data]=$splits" }
                    // The first item must echo the request time and the second (if present) must be "1"; otherwise exit
                    if (splits.getOrNull(0) != gaid || (splits.getOrNull(1) ?: "1") != "1") {
                        // For example, data parsing to [T] with T equal to the request time passes
                        // because a missing second item counts as "1", while [T, "0"] fails.
                        ErrorReporter.report(ErrorReport("userInfoHandleContent_fail", "data[status]!=1"))
                        logger.error { "exit" }
                        // This path posts nothing on resultTag; the process exits three seconds
                        // later.
                        TaskExecutor.schedule(3.0.toDuration(DurationUnit.SECONDS), ::exit)
                        return@request
                    }
                }
                logger.info { "handle,content=$content" }
                // Missing strings default to "" while notice stays null; is_force_notice is true
                // only when the field is exactly 1.
                val userInfo = Data(
                    api_region = content.getString("api_region") ?: "",
                    country = content.getString("country") ?: "",
                    token = content.getString("token") ?: "",
                    notice = content.getString("notice"),
                    title = content.getString("notice_title") ?: "",
                    is_force_notice = content.getLongOrDefault("is_force_notice", 0L) == 1L,
                )
                TaskExecutor.execute { handleUserInfo(uid, userInfo, resultTag) }
            }
        }
    }

    fun handleUserInfo(uid: String, info: Data, resultTag: Int) {
        val session = SdkConstants.userSession
        // When checkUid returns true, the fetched info is discarded, an error is reported and null
        // is posted.
        if (session.checkUid(uid)) {
            ErrorReporter.report(ErrorReport("userInfoChanged"))
            EventBus.post(resultTag, null)
            return
        }
        // An empty token leaves the session's current token unchanged.
        if (info.token.isNotEmpty()) session.sessionToken.value = info.token
        // A notice is shown only when non-empty; its title may be "" when notice_title was absent.
        if (!info.notice.isNullOrEmpty()) ResultFactory.show(info.title, info.notice, info.is_force_notice)
        // Only this success path posts with the extra true argument.
        EventBus.post(resultTag, UserInfo(info.api_region, info.country), true)
    }

    companion object {
        private val logger = ClassLogger(UserInfoApi::class)
    }

    /**
     * Holds the parsed content fields; notice is the only one that can be null after parsing.
     */
    data class Data(
        val api_region: String,
        val country: String,
        val token: String,
        val notice: String?,
        val title: String?,
        val is_force_notice: Boolean,
    )
}
