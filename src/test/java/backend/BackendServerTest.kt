package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in answers from what it is sent, as the SDK's callers parse it. */
class BackendServerTest {
    private val server = BackendServer()
    private lateinit var url: String

    @Before
    fun start() {
        url = server.start()
    }

    @After
    fun stop() = server.stop()

    private fun post(path: String, vararg params: Pair<String, Any>): JsonObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val body = Codec.element(mapOf(*params) + ("time" to "42")).toString()
        c.outputStream.use { it.write(body.toByteArray()) }
        return Json.parseToJsonElement(c.inputStream.readBytes().toString(Charsets.UTF_8)).jsonObject
    }

    private fun JsonObject.s(k: String) = this["content"]!!.jsonObject[k]!!.jsonPrimitive.content
    private fun JsonObject.data() = Json.parseToJsonElement(s("data")) as JsonArray

    private fun guest(device: String): Pair<String, String> =
        post("/sdk/user1/guest", "device_id" to device).let { it.s("uid") to it.s("session") }

    @Test
    fun guestDevicesGetTheirOwnUsers() {
        val a = guest("d1")
        assertNotEquals(a.first, guest("d2").first)
        assertEquals(a.first, guest("d1").first)
    }

    @Test
    fun ordersAreNewAndVerifiedOnlyWhenIssued() {
        val (uid, token) = guest("d1")
        val sn1 = post("/sdk/api/request", "uid" to uid, "token" to token, "product_id" to "gold_100").data()
        val sn2 = post("/sdk/api/request", "uid" to uid, "token" to token, "product_id" to "gold_100").data()
        assertEquals("42", sn1[2].jsonPrimitive.content)
        assertNotEquals(sn1[0], sn2[0])
        val sn = sn1[0].jsonPrimitive.content
        val ok = post("/sdk/api/response/100", "uid" to uid, "token" to token, "order_sn" to sn, "product_id" to "gold_100", "transaction_id" to "T1")
        assertEquals(listOf("1", "1", "42"), ok.data().take(3).map { it.jsonPrimitive.content })
        val bad = post("/sdk/api/response/100", "uid" to uid, "token" to token, "order_sn" to "FO1", "product_id" to "gold_100", "transaction_id" to "T2")
        assertEquals("0", bad.data()[1].jsonPrimitive.content)
    }

    @Test
    fun leaderboardRanksTheScoresSent() {
        val users = listOf(guest("a"), guest("b"), guest("c"))
        users.zip(listOf(5, 30, 10)).forEach { (u, score) -> post("/sdk/lb/score", "uid" to u.first, "token" to u.second, "score" to score) }
        val page = post("/sdk/lb/query", "uid" to users[0].first, "token" to users[0].second, "size" to 10, "before" to -1)["content"]!!.jsonObject
        assertEquals(listOf("30", "10", "5"), (page["list"] as JsonArray).map { it.jsonObject["score"]!!.jsonPrimitive.content })
        assertEquals("3", page["user"]!!.jsonObject["rank"]!!.jsonPrimitive.content)
    }
}
