// Part of the backend server stand-in: accounts (guest, platform and token login, link, unlink,
// deletion, user info, transfer), the account page and the web sign-in redirect.
package backend

import java.net.URLEncoder

internal class UserRoutes(private val state: BackendState) {

    fun install(routes: MutableMap<String, (Call) -> Reply>) {
        routes["/sdk/user1/guest"] = ::guest
        routes["/sdk/user1/login"] = ::login
        routes["/sdk/user1/link"] = ::link
        routes["/sdk/user1/unlink"] = ::unlink
        routes["/sdk/user1/del"] = ::delete
        routes["/sdk/user/info"] = ::info
        routes["/sdk/user1/transfer"] = ::transfer
        routes["/sdk/user1/transfer_save"] = ::transferSave
        routes["/sdk/user1/transfer_load"] = ::transferLoad
        routes["/sdk/user1/center"] = ::center
        routes["/sdk/user1/gg_web"] = ::ggWeb
    }

    /** The device's guest account; a device seen for the first time gets a new user. */
    private fun guest(call: Call): Reply {
        val device = call.need("device_id")
        val found = state.byPlatform("guest", device)
        val user = found ?: state.newUser().also { it.platforms["guest"] = device }
        return loggedIn(user, "guest", found == null)
    }

    /**
     * type "token": the stored login token gives its account a new session. Any other type: the
     * platform user named by its credential (access_token or id_token) is found or made.
     */
    private fun login(call: Call): Reply {
        val type = call.need("type")
        if (type == "token") {
            val user = state.users.values.firstOrNull { !it.deleted && it.token == call.need("token") }
                ?: return failReply(2, "token invalid")
            return loggedIn(user, "token", false)
        }
        val pid = platformId(type, call)
        val found = state.byPlatform(type, pid)
        val user = found ?: state.newUser().also { it.platforms[type] = pid }
        return loggedIn(user, type, found == null)
    }

    /** Links a platform user to the caller; ret 2 when that platform user holds another account. */
    private fun link(call: Call): Reply {
        val user = state.user(call) ?: return failReply(0, "user invalid")
        val type = call.need("type")
        val pid = platformId(type, call)
        val owner = state.byPlatform(type, pid)
        if (owner != null && owner !== user) return failReply(2, "linked to another account")
        user.platforms[type] = pid
        return ok(account(user, type, false))
    }

    /** Unlinks a platform from the caller and hands back a new login token. */
    private fun unlink(call: Call): Reply {
        val user = state.user(call) ?: return failReply(0, "user invalid")
        val type = call.need("type")
        if (type == "guest" || user.platforms.remove(type) == null) return failReply(0, "not linked")
        user.token = newToken()
        return ok(mapOf("token" to user.token))
    }

    /** Deletes the caller's account: its sign-ins are freed, so the next login makes a new user. */
    private fun delete(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        user.deleted = true
        user.platforms.clear()
        return ok(mapOf("uid" to user.uid))
    }

    /** Session details; data is the time echo and "1" while the account stands ("0" once deleted). */
    private fun info(call: Call): Reply {
        val user = state.user(call) ?: state.users[call["uid"] ?: ""]
            ?: return ok(mapOf("data" to Codec.list(listOf(call.time, 0))))
        return ok(mapOf(
            "data" to Codec.list(listOf(call.time, if (user.deleted) 0 else 1)),
            "api_region" to user.region,
            "country" to user.country,
            "token" to user.session,
        ))
    }

    /** The caller's transfer code for a role; kept until force asks for a new one. */
    private fun transfer(call: Call): Reply {
        val user = state.user(call) ?: return failReply(0, "user invalid")
        val role = call["role_id"] ?: ""
        if (user.transferCode == null || call["force"] == "1") {
            user.transferCode = sha1("${user.uid}^$role^${newToken()}").take(12).uppercase()
        }
        return ok(mapOf("uid" to user.uid, "code" to user.transferCode, "role_id" to role, "role_name" to (call["role_name"] ?: "")))
    }

    private fun transferSave(call: Call): Reply {
        val user = state.user(call) ?: return failReply(0, "user invalid")
        user.transferData = call["data"] ?: ""
        return ok()
    }

    /** What the caller saved last; ret 2 when nothing was saved. */
    private fun transferLoad(call: Call): Reply {
        val user = state.user(call) ?: return failReply(0, "user invalid")
        val data = user.transferData ?: return failReply(2, "nothing saved")
        return ok(mapOf("data" to data))
    }

    /** The account page the SDK opens in a browser tab for the user whose login token it passes. */
    private fun center(call: Call): Reply {
        val user = state.users.values.firstOrNull { !it.deleted && it.token == call["token"] }
            ?: return Reply.status(404, "no such account")
        val linked = user.platforms.keys.joinToString(", ")
        return Reply(200, "<html><body><h1>${user.name}</h1><p>uid ${user.uid}</p><p>linked: $linked</p></body></html>", "text/html; charset=utf-8")
    }

    /**
     * Google's redirect after web sign-in: the code is swapped for an id token (here derived from
     * the code, which stands for the Google account) and the browser goes back to the app's deep
     * link with ret and id_token.
     */
    private fun ggWeb(call: Call): Reply {
        val code = call["code"]
        val query = if (code == null) {
            "ret=0&msg=" + enc(call["error"] ?: "no code")
        } else {
            "ret=1&id_token=" + enc("gg." + sha1("gg_web:$code"))
        }
        return Reply.redirect(state.webRedirect + "?" + query)
    }

    /** The platform's user id, derived from the credential its sign-in handed the SDK. */
    private fun platformId(type: String, call: Call): String =
        sha1(type + ":" + (call["access_token"] ?: call["id_token"] ?: throw IllegalArgumentException("credential empty")))

    /** A login reply: the account, with a new session token. */
    private fun loggedIn(user: User, type: String, isNew: Boolean): Reply {
        user.session = newToken()
        return ok(account(user, type, isNew) + ("session" to user.session))
    }

    private fun account(user: User, type: String, isNew: Boolean): Map<String, Any?> = mapOf(
        "uid" to user.uid,
        "account_id" to user.uid,
        "token" to user.token,
        "name" to user.name,
        "email" to "",
        "link_key" to sha1("link:" + user.uid).take(16),
        "linked" to user.platforms.keys.joinToString(","),
        "type" to type,
        "region" to user.region,
        "reg_time" to user.regTime,
        "is_new" to isNew,
        "roles" to "",
        "bound" to user.platforms.keys.any { it != "guest" },
    )

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
