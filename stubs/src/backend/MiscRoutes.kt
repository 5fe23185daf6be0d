// Part of the backend server stand-in: analytics events, server time, leaderboard and push tokens.
package backend

internal class MiscRoutes(private val state: BackendState) {

    fun install(routes: MutableMap<String, (Call) -> Reply>) {
        routes["/flowsdk/event"] = ::event
        routes["/sdk/api/time"] = ::time
        routes["/sdk/lb/score"] = ::score
        routes["/sdk/lb/query"] = ::query
        routes["/sdk/lb/user"] = ::lbUser
        routes["/sdk/push/token"] = ::pushToken
    }

    /** Keeps each event with its values; the reply counts the caller's events so far. */
    private fun event(call: Call): Reply {
        val name = call.need("event")
        state.events.add(call.params)
        return ok(mapOf("event" to name, "count" to state.events.count { it["event"] == name }))
    }

    private fun time(call: Call): Reply = ok(mapOf("time" to state.now(), "data" to Codec.list(listOf(call["time"], state.now()))))

    /** Keeps the caller's best score. */
    private fun score(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val s = call.need("score").toLong()
        user.score = maxOf(user.score ?: s, s)
        return ok(mapOf("score" to user.score, "rank" to rank(user)))
    }

    /**
     * Ranks every score, highest first, and returns [size] entries around the caller: with
     * before >= 0, that many ranks above the caller, otherwise from the top.
     */
    private fun query(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val size = call["size"]?.toIntOrNull() ?: 10
        val before = call["before"]?.toIntOrNull() ?: -1
        val ranked = ranked()
        val at = ranked.indexOf(user)
        val from = if (before < 0 || at < 0) 0 else maxOf(0, at - before)
        val list = ranked.drop(from).take(size).mapIndexed { i, u -> entry(u, from + i + 1) }
        return ok(mapOf("list" to list, "user" to if (at < 0) null else entry(user, at + 1), "total" to ranked.size))
    }

    /** Sets the caller's leaderboard name, photo and country (only those sent). */
    private fun lbUser(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        call["name"]?.let { user.lbName = it }
        call["photo"]?.let { user.lbPhoto = it }
        call["country"]?.let { user.lbCountry = it }
        return ok(entry(user, rank(user)))
    }

    private fun pushToken(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        user.pushToken = call.need("push_token")
        return ok()
    }

    private fun ranked(): List<User> =
        state.users.values.filter { !it.deleted && it.score != null }.sortedWith(compareByDescending<User> { it.score }.thenBy { it.uid })

    private fun rank(user: User): Int = ranked().indexOf(user) + 1

    private fun entry(u: User, rank: Int) = mapOf(
        "uid" to u.uid, "name" to (u.lbName ?: u.name), "photo" to (u.lbPhoto ?: ""),
        "country" to (u.lbCountry ?: u.country), "score" to u.score, "rank" to rank,
    )
}
