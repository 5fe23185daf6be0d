package com.ralnotra.sdk.business.login1

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * An account as the server's login reply gives it. [token] is the long-lived login token kept in
 * the token store; [accessToken] is this run's session token and is never stored.
 */
class LoginData(
    val userId: String,
    val accountId: String,
    var token: String,
    var name: String,
    var email: String,
    var linkKey: String,
    var linked: List<String>,
    val type: String,
    val region: String,
    val regTime: Long,
    val isNew: Boolean,
    val roles: String,
    var bound: Boolean = false,
) {
    var accessToken: String = ""
    var info: UserInfo? = null

    fun accessTokenOrNull(): String? = accessToken.ifEmpty { null }

    fun updateToken(token: String) {
        this.token = token
    }

    fun toSessionData(): SessionData = SessionData(regTime, isNew, regTime <= 0)

    /** The stored form: the reply's fields without the session token. */
    fun toJson(): String = JsonObject(
        mapOf(
            "uid" to JsonPrimitive(userId), "account_id" to JsonPrimitive(accountId),
            "token" to JsonPrimitive(token), "name" to JsonPrimitive(name), "email" to JsonPrimitive(email),
            "link_key" to JsonPrimitive(linkKey), "linked" to JsonPrimitive(linked.joinToString(",")),
            "type" to JsonPrimitive(type), "region" to JsonPrimitive(region),
            "reg_time" to JsonPrimitive(regTime), "is_new" to JsonPrimitive(isNew),
            "roles" to JsonPrimitive(roles), "bound" to JsonPrimitive(bound),
        )
    ).toString()

    companion object {
        /** A reply's content (or a stored record); null without a uid and a token. */
        fun from(o: JsonObject): LoginData? {
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""
            val uid = s("uid")
            if (uid.isEmpty() || s("token").isEmpty()) return null
            return LoginData(
                uid, s("account_id").ifEmpty { uid }, s("token"), s("name"), s("email"), s("link_key"),
                s("linked").split(',').filter { it.isNotEmpty() }, s("type"), s("region"),
                (o["reg_time"] as? JsonPrimitive)?.longOrNull ?: 0L,
                (o["is_new"] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.contentOrNull == "1") } ?: false,
                s("roles"), (o["bound"] as? JsonPrimitive)?.booleanOrNull ?: false,
            ).apply { accessToken = s("session") }
        }

        fun parse(text: String): LoginData? = try {
            (Json.parseToJsonElement(text) as? JsonObject)?.let { from(it) }
        } catch (e: Exception) {
            null
        }

        /** Takes the link reply's linked types and link key into the stored account. */
        fun link(user: LoginAccount, data: LoginData) {
            user.loginData.linked = data.linked
            if (data.linkKey.isNotEmpty()) user.loginData.linkKey = data.linkKey
        }

        /** Takes a token login's tokens and profile into the stored account. */
        fun refresh(user: LoginAccount, data: LoginData) {
            user.loginData.token = data.token
            user.loginData.accessToken = data.accessToken
            user.loginData.name = data.name
            user.loginData.email = data.email
            user.loginData.linked = data.linked
        }
    }
}

