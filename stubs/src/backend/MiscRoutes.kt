// Part of the backend server stand-in: analytics events, server time, leaderboard and push tokens.
package backend

internal class MiscRoutes(private val state: BackendState) {

    fun install(routes: MutableMap<String, (Call) -> Reply>) {
        routes["/flowsdk/event"] = ::event
        routes["/sdk/api/time"] = ::time
        routes["/sdk/lb/score"] = ::score
        routes["/sdk/lb/query"] = ::query
        routes["/sdk/lb/user"] = ::lbUser
        routes["/flowsdk/push_token"] = ::pushToken
    }

    /** Keeps each event with its values; the reply counts the caller's events so far. */
    private fun event(call: Call): Reply {
        val name = call.need("event")
        state.events.add(call.params)
        return ok(mapOf("event" to name, "count" to state.events.count { it["event"] == name }))
    }

    private fun time(call: Call): Reply = ok(mapOf("time" to state.now()))

    /** Keeps the caller's best score on the board of the type sent. */
    private fun score(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val type = call["type"] ?: "global"
        val s = call.need("score").toLong()
        user.scores[type] = maxOf(user.scores[type] ?: s, s)
        return ok(mapOf("score" to user.scores[type], "rank" to ranked(type).indexOf(user) + 1))
    }

    /**
     * Ranks every score, highest first, and returns [size] entries around the caller: with
     * before >= 0, that many ranks above the caller, otherwise from the top.
     */
    private fun query(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val size = call["size"]?.toIntOrNull() ?: 10
        val before = call["before"]?.toIntOrNull() ?: -1
        val type = call["type"] ?: "global"
        val ranked = ranked(type)
        val at = ranked.indexOf(user)
        val from = if (before < 0 || at < 0) 0 else maxOf(0, at - before)
        val list = ranked.drop(from).take(size).mapIndexed { i, u -> entry(u, type, from + i + 1) }
        return ok(mapOf("list" to list, "user" to if (at < 0) null else entry(user, type, at + 1), "total" to ranked.size))
    }

    /** Sets the caller's leaderboard name, photo and country (only those sent). */
    private fun lbUser(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        call["name"]?.let { user.lbName = it }
        call["photo"]?.let { user.lbPhoto = it }
        call["country"]?.let { user.lbCountry = it }
        return ok(entry(user, "global", ranked("global").indexOf(user) + 1))
    }

    /** Keeps the device's push token. */
    private fun pushToken(call: Call): Reply {
        val token = call["push_token"] ?: call.need("token")
        state.pushTokens[call.need("device_id")] = token
        return ok()
    }

    private fun ranked(type: String): List<User> = state.users.values.filter { !it.deleted && it.scores[type] != null }
        .sortedWith(compareByDescending<User> { it.scores[type] }.thenBy { it.uid })

    private fun entry(u: User, type: String, rank: Int) = mapOf(
        "uid" to u.uid, "name" to (u.lbName ?: u.name), "photo" to (u.lbPhoto ?: ""),
        "country" to (u.lbCountry ?: u.country), "score" to u.scores[type], "rank" to rank,
    )
}
