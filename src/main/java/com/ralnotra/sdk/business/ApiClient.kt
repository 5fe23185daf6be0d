package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.DeviceInfo
import com.ralnotra.sdk.common.getLanguage
import com.ralnotra.sdk.common.http.HttpError
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.http.HttpRequestBody
import com.ralnotra.sdk.common.http.HttpResponse
import com.ralnotra.sdk.common.util.hash
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's server protocol. A call is a POST of one JSON object (Content-Type application/json)
 * to server + path: the caller's params, a body part's content under its kind, `time` (ms, always)
 * and the common params that the level mask asks for: 1 app (app_id, app_key, channel,
 * sub_channel, appv, platform), 2 device (device_id, lang), 4 user (uid, token); `sign` =
 * hash(time + app_key + app_secret) when asked. The reply is {ret, msg, content}; where the caller
 * checks a list, content.data is a string holding a JSON array of strings that echoes `time`.
 * The callback gets the sent params (with `time` as a string) on the HTTP thread.
 */
object ApiClient {
    fun request(
        request: HttpRequest,
        params: Map<String, Any?>,
        level: Int,
        sign: Boolean = false,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) = send(request, null, params, level, sign, fn)

    /** A call to [path] on [server]. */
    fun request(
        path: String,
        server: SdkServer,
        request: HttpRequest,
        params: Map<String, Any?>,
        level: Int,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) {
        request.url = server.url(path)
        send(request, null, params, level, false, fn)
    }

    internal fun send(
        request: HttpRequest,
        body: HttpRequestBody?,
        params: Map<String, Any?>,
        level: Int,
        sign: Boolean,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) {
        val sent = LinkedHashMap<String, Any>()
        params.forEach { (k, v) -> if (v != null) sent[k] = v }
        commonParams(level).forEach { (k, v) -> sent[k] = v }
        val kind = body?.kind
        if (kind != null && body.content != null) sent[kind.toString()] = body.content!!
        val time = System.currentTimeMillis().toString()
        sent["time"] = time
        if (sign) sent["sign"] = hash(time + AppInfo.instance.appKey() + AppInfo.instance.secret())
        request.headers["Content-Type"] = "application/json; charset=utf-8"
        request.send(toJson(sent).toString().toByteArray()) { e, res -> fn(e, res, sent) }
    }

    private fun commonParams(level: Int): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        val app = AppInfo.instance
        if (level and 1 != 0) {
            map["app_id"] = app.appId
            map["app_key"] = app.appKey()
            map["channel"] = app.channel
            map["sub_channel"] = app.subChannel() ?: ""
            map["appv"] = app.appVersion
            map["platform"] = DeviceInfo.platform
        }
        if (level and 2 != 0) {
            map["device_id"] = DeviceInfo.deviceId()
            map["lang"] = getLanguage()
        }
        if (level and 4 != 0) {
            SdkConstants.loginSession.getUid()?.let { map["uid"] = it }
            SdkConstants.userSession.sessionToken.value?.let { map["token"] = it }
        }
        return map
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toJson(v)) } }
        is Iterable<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
        is Array<*> -> toJson(value.toList())
        is JsonElement -> JSONObject("{\"v\":$value}").get("v")
        is String, is Number, is Boolean -> value
        else -> value.toString()
    }

    /** content.data as its list of strings. */
    fun parseList(data: String): List<String> = Json.parseToJsonElement(data).jsonArray.map { it.jsonPrimitive.content }
}

/** The purchase calls of [ApiClient]. */
object ChargeApi {
    val instance: ChargeApi get() = this

    fun request(
        path: String,
        body: HttpRequestBody,
        request: HttpRequest,
        params: Map<String, Any?>,
        level: Int,
        fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit,
    ) {
        request.url = currentServer().url(path)
        ApiClient.send(request, body, params, level, false, fn)
    }

    fun request(request: HttpRequest, params: Map<String, Any?>, level: Int, fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit) =
        ApiClient.send(request, null, params, level, false, fn)

    fun post(request: HttpRequest, params: Map<String, Any?>, level: Int, fn: (HttpError?, HttpResponse?, Map<String, Any>) -> Unit) =
        request(request, params, level, fn)

    fun parse(data: String): List<String> = ApiClient.parseList(data)
    fun array(data: String): List<String> = parse(data)
    fun splitData(data: String): List<String> = parse(data)
    fun decode(data: String): List<String> = parse(data)
}

/** Body parts of purchase calls. */
object RequestBodies {
    /** No part besides the params. */
    fun common() = HttpRequestBody(null, null)
}
