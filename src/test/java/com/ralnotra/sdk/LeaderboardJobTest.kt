/*
 * Logs in as a guest, submits a score and a profile, then checks that the first global page lists
 * the user at rank 1 with those values.
 */
package com.ralnotra.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** A score and profile kept by the server, and the ranks around the user. */
class LeaderboardJobTest : SdkTest() {
    @Test
    fun scoresComeBackRanked() {
        val uid = JSONObject(login().data).getString("uid")
        // Page size 5, with 2 entries before the user.
        Flow998_UnityPlugin.lbQueryInit("""{"size":5,"type":"global","numOfBeforeUser":2}""")
        Flow998_UnityPlugin.lbScore(120)
        // lbScore has no callback, so the test waits up to 3 s for its request to reach the
        // backend.
        idle(3000) { backend.requests.any { it.first == "/sdk/lb/score" } }
        assertEquals(1, call { Flow998_UnityPlugin.lbUserUpdate("""{"name":"Ann","country":"FR"}""", it) }.ret)
        // Text that is not JSON is refused with ret 0.
        assertEquals(0, call { Flow998_UnityPlugin.lbUserUpdate("not json", it) }.ret)
        val page = call { Flow998_UnityPlugin.lbGlobalQuery(1, it) }
        assertEquals(1, page.ret)
        val json = JSONObject(page.data)
        assertEquals(1, json.getInt("rank"))
        val me = json.getJSONArray("list").getJSONObject(0)
        assertEquals(uid, me.getString("uid"))
        assertEquals(120, me.getLong("score"))
        assertEquals("Ann", me.getString("name"))
        assertEquals("FR", me.getString("country"))
    }
}
