package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.storage.Storage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The server's account routes. Logins send the app and the device (level 3), as their own token
 * must not give way to the session's; the rest also send the logged-in user (7). Login results
 * are posted as LoginData or null on the caller's id.
 */
class LoginApi {

    fun guestLogin(retry: Int, eventId: Int) {
        call("/sdk/user1/guest", emptyMap(), retry, 3) { _, content ->
            EventBus.post(eventId, content?.let { LoginData.from(it) })
        }
    }

    /** [type] is a platform name with its sign-in [params], or "token" with the stored login token. */
    fun login(type: String, params: Map<String, String>, retry: Int, eventId: Int) {
        call("/sdk/user1/login", params + ("type" to type), retry, 3) { _, content ->
            EventBus.post(eventId, content?.let { LoginData.from(it) })
        }
    }

    /** [fn] gets 1 with the account's new link data, 2 when the platform user has another account, else 0. */
    fun link(type: String, params: Map<String, String>, fn: (Int, LoginData?) -> Unit) {
        call("/sdk/user1/link", params + ("type" to type), 1) { ret, content ->
            val data = content?.let { LoginData.from(it) }
            fn(if (ret == 1 && data == null) 0 else ret, data)
        }
    }

    /** [fn] gets the account's new login token on success. */
    fun unlink(type: String, fn: (Boolean, String?) -> Unit) {
        call("/sdk/user1/unlink", mapOf("type" to type), 1) { ret, content ->
            val token = (content?.get("token") as? JsonPrimitive)?.contentOrNull
            fn(ret == 1 && !token.isNullOrEmpty(), token)
        }
    }

    /** [fn] gets the reply's ret (0 on a request error) and its content when ret is 1. */
    internal fun call(path: String, params: Map<String, String>, retry: Int, level: Int = 7, fn: (Int, JsonObject?) -> Unit) {
        ApiClient.request(HttpRequest("POST", SdkConstants.url(path), retry), params, level, true) { e, res, _ ->
            if (e != null) {
                logger.warn { "$path fail,${e.message}" }
                fn(0, null)
                return@request
            }
            val json = res?.json()
            val ret = (json?.get("ret") as? JsonPrimitive)?.intOrNull ?: 0
            fn(ret, if (ret == 1) json?.get("content") as? JsonObject else null)
        }
    }

    companion object {
        private val logger = ClassLogger(LoginApi::class)

        /** The token the server hands back when it deletes an account, kept per uid. */
        fun saveToken(uid: String, token: String) {
            Storage.sdkStorage().putString(KEY_PREFIX + uid, token)
        }

        fun clearToken(uid: String) {
            Storage.sdkStorage().putString(KEY_PREFIX + uid, "")
        }

        private const val KEY_PREFIX = "deleted_token_"
    }
}
