// Part of the backend server stand-in: the in-memory accounts, orders, scores and events.
package backend

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class User(val uid: String, var name: String, val regTime: Long) {
    /** Long-lived login token the client stores; a token login swaps it for a session token. */
    var token: String = newToken()
    var session: String = newToken()
    /** Sign-in type → that platform's user id (guest → device id). */
    val platforms = LinkedHashMap<String, String>()
    var deleted = false
    var country = "US"
    var region = "us"
    var lbName: String? = null
    var lbPhoto: String? = null
    var lbCountry: String? = null
    /** Best score per leaderboard type. */
    val scores = HashMap<String, Long>()
    var transferCode: String? = null
    var transferData: String? = null
}

class Order(
    val sn: String, val uid: String, val productId: String, val productType: Int,
    val money: String?, val currency: String?, val ext: String?, val bonus: Boolean,
) {
    var paid = bonus
    var notified = false
    var transactionId: String? = null
}

class BackendState {
    val users = ConcurrentHashMap<String, User>()
    val orders = ConcurrentHashMap<String, Order>()
    /**
     * Product id → product type (1 one-time, 3 subscription, as the SDK splits them), from the store catalog the billing
     * stand-in also reads (system property billing.catalog, else stubs/billing-catalog.json).
     */
    val productTypes = ConcurrentHashMap<String, Int>().apply {
        val file = java.io.File(System.getProperty("billing.catalog") ?: "stubs/billing-catalog.json")
        if (file.exists()) {
            Codec.obj(file.readText())?.get("products")?.let { it as? kotlinx.serialization.json.JsonArray }?.forEach {
                val p = it as kotlinx.serialization.json.JsonObject
                put(p["productId"].str() ?: return@forEach, if (p["type"].str() == "subs") 3 else 1)
            }
        }
    }
    val events = CopyOnWriteArrayList<Map<String, String>>()
    val pushTokens = ConcurrentHashMap<String, String>()
    /** The pay pop-up a test or the host configures (image URL, jump target), and who clicked it. */
    @Volatile
    var payPopup: Pair<String, String>? = null
    val popupClicked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The app's deep link the web sign-in redirect goes back to. */
    val webRedirect = "flow998://gg_web"
    private val uidSeq = AtomicLong(10_000_000)
    private val orderSeq = AtomicLong(0)

    fun newUser(): User {
        val uid = uidSeq.incrementAndGet().toString()
        return User(uid, "user$uid", now()).also { users[uid] = it }
    }

    /** The user a platform id belongs to, if any live user holds it. */
    fun byPlatform(type: String, id: String): User? =
        users.values.firstOrNull { !it.deleted && it.platforms[type] == id }

    fun byToken(token: String?): User? =
        token?.let { t -> users.values.firstOrNull { !it.deleted && (it.token == t || it.session == t) } }

    /** The caller, by the token it sends. */
    fun user(call: Call): User? = byToken(call["token"])?.takeIf { call["uid"] == null || it.uid == call["uid"] }

    /** Grants [productId] to [uid] as a bonus order, delivered through the bonus route. */
    fun grantBonus(uid: String, productId: String): Order =
        Order(newOrderSn(), uid, productId, productTypes[productId] ?: 1, null, null, null, true).also { orders[it.sn] = it }

    /** A new 30-character order number: prefix, UTC timestamp and a sequence. */
    fun newOrderSn(): String =
        "FO" + SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(Date()) + orderSeq.incrementAndGet().toString().padStart(14, '0')

    fun now(): Long = System.currentTimeMillis() / 1000
}

internal fun newToken(): String = UUID.randomUUID().toString().replace("-", "")

internal fun sha1(s: String): String =
    MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
