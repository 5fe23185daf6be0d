/*
 * Builds an OAuth authorization URL by appending a signed state and a redirect address to a
 * caller-supplied builder, then asks the server for the login result tied to the same nonce.
 * createOAuthUrl must run first, because the nonce it returns is what oauthLogin later sends with
 * the state type. oauthLogin reports through a callback run on the TaskExecutor with a status
 * code: 0 for a request error or missing content, 2 when ret is 2, and 1 with the content.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.currentServer
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.UrlCodec
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.getJsonObject
import com.ralnotra.sdk.common.util.getLong
import com.ralnotra.sdk.common.util.hash
import com.ralnotra.sdk.common.util.jsonElementToString
import com.ralnotra.sdk.common.util.randomString

internal class OAuthLogin {
    /**
     * Parameters are appended with a leading "&", so the builder is expected to already hold a
     * query part; it is modified in place, and its final text is also returned under "url".
     */
    internal fun createOAuthUrl(stateType: String, endpoint: StringBuilder): Map<String, String> {
        val nonce = randomString(32)
        // state = nonce^appId^baseUrl^stateType, followed by its signature
        endpoint.append("&state=${UrlCodec.encode("${"$nonce^${SdkConstants.config().appId()}^${SdkConstants.server().baseUrl()}^$stateType".let { "$it^${hash(it + SdkConstants.config().secret())}" }}")}")
        // The redirect address is itself a full URL, so it is encoded before being placed in the
        // query.
        endpoint.append("&redirect_uri=${UrlCodec.encode(currentServer().url("/sdk/user2/oauth_redirect"))}")
        AppLogger.info { "createOAuthUrl,url=$endpoint" }
        return mapOf("url" to "$endpoint", "nonce" to nonce)
    }

    internal fun oauthLogin(stateType: String, nonce: String, fn: (Int, Map<String, String>?) -> Unit) {
        ApiClient.request(
            HttpRequest("POST", currentServer().url("/sdk/user2/oauth_login")),
            mapOf("state_type" to stateType, "nonce" to nonce),
            3
        ) { e, res, _ ->
            if (e != null) TaskExecutor.execute { fn(0, null) } else {
                // Any response without a request error is treated as JSON with a numeric ret; the
                // !! assertions throw if either is absent.
                val json = res!!.json()!!
                val ret = json.getLong("ret")!!
                if (ret == 2L) TaskExecutor.execute { fn(2, null) } else {
                    val content = json.getJsonObject("content")
                    if (content == null) TaskExecutor.execute { fn(0, null) } else {
                        // Every content value becomes a string, with "" used where
                        // jsonElementToString returns null.
                        val map = content.mapValues { (_, elm) -> elm.jsonElementToString() ?: "" }
                        TaskExecutor.execute { fn(1, map) }
                    }
                }
            }
        }
    }
}
