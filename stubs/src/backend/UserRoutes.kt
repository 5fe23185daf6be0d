// Part of the backend server stand-in: accounts (user info, deletion) and the web sign-in redirect.
package backend

import java.net.URLEncoder

internal class UserRoutes(private val state: BackendState) {

    fun install(routes: MutableMap<String, (Call) -> Reply>) {
        routes["/sdk/user/info"] = ::info
        routes["/sdk/user1/del"] = ::delete
        routes["/sdk/user1/gg_web"] = ::ggWeb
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

    /** Deletes the caller's account: its sign-ins are freed, so the next login makes a new user. */
    private fun delete(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        user.deleted = true
        user.platforms.clear()
        return ok(mapOf("uid" to user.uid))
    }

    /**
     * Google's redirect after web sign-in: the code is swapped for an id token (here derived from
     * the code) and the browser is sent back to the app's deep link with ret and id_token.
     */
    private fun ggWeb(call: Call): Reply {
        val code = call["code"]
        val query = if (code == null) {
            "ret=0&msg=" + enc(call["error"] ?: "no code")
        } else {
            "ret=1&id_token=" + enc("gg." + sha1("gg_web:$code"))
        }
        return Reply.redirect(state.webRedirect + (if ('?' in state.webRedirect) "&" else "?") + query)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
