package com.ralnotra.sdk

import org.json.JSONObject

/** The logged-in user as the game gets it; toString is the JSON Unity gets. */
data class Flow998_DataLogin(
    val uid: String,
    val sid: String,
    val session: String,
    val uuid: String,
    val type: String,
    val name: String,
) {
    override fun toString(): String = JSONObject()
        .put("uid", uid).put("sid", sid).put("session", session).put("uuid", uuid)
        .put("type", type).put("name", name).toString()
}
