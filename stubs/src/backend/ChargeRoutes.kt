// Part of the backend server stand-in: orders, purchase verification, unfinished and bonus
// orders, delivery notices and the pay pop-up.
package backend

internal class ChargeRoutes(private val state: BackendState) {

    fun install(routes: MutableMap<String, (Call) -> Reply>) {
        routes["/sdk/api/productTypes"] = ::productTypes
        routes["/sdk/api/request"] = ::request
        routes["/sdk/api/response/100"] = ::verify
        routes["/sdk/api/unfinish"] = ::unfinish
        routes["/sdk/api/bonus"] = ::bonus
        routes["/sdk/api/modNotify"] = ::modNotify
        routes["/sdk/api1/payPopUp"] = ::payPopUp
        routes["/sdk/api1/payPopUpClick"] = ::payPopUpClick
    }

    /** The product types as a JSON list in data, and a tag that changes with the list. */
    private fun productTypes(call: Call): Reply {
        val list = state.productTypes.entries.sortedBy { it.key }.map { mapOf("product_id" to it.key, "product_type" to it.value) }
        val data = Codec.element(list).toString()
        return ok(mapOf("data" to data, "tag" to sha1(data).take(12)))
    }

    /** Issues a new order for a known product: data is order_sn, product type, time. */
    private fun request(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val productId = call.need("product_id")
        val type = state.productTypes[productId] ?: return failReply(2, "product invalid")
        val sn = issue(user, productId, type, call)
        return ok(mapOf("data" to Codec.list(listOf(sn, type, call.time)), "order_sn" to sn, "product_id" to productId))
    }

    private fun issue(user: User, productId: String, type: Int, call: Call): String =
        Order(state.newOrderSn(), user.uid, productId, type, call["money"], call["currency"], call["ext"], false)
            .also { state.orders[it.sn] = it }.sn

    /**
     * Verifies a purchase against an order this server issued to the caller. Status 1 = paid
     * (has_notify_url true the first time, false once already verified), 2 = purchase pending,
     * 0 = unknown order. Data: product type, status, time, amount, notify flag, version.
     */
    private fun verify(call: Call): Reply {
        val purchase = Codec.obj(Codec.obj(call["ticket"])?.get("data").str())
        // The SDK sends no session here: the buyer is the purchase's account id, the uid's SHA-256.
        val user = state.user(call) ?: purchase?.get("obfuscatedAccountId").str()?.let { h -> state.users.values.firstOrNull { sha256(it.uid) == h } }
            ?: return failReply(2, "user invalid")
        val tranId = call["transaction_id"] ?: call["purchase_token"]
        // A purchase made without an order (the SDK skips it when there is no ext) gets one here, once.
        val sn = call["order_sn"] ?: state.orders.values.firstOrNull { it.uid == user.uid && it.transactionId == tranId }?.sn
            ?: call["product_id"]?.let { id -> state.productTypes[id]?.let { issue(user, id, it, call) } }
        val order = sn?.let { state.orders[it] }?.takeIf { it.uid == user.uid && !it.bonus }
        val pending = purchase?.get("purchaseState").str() == "2"
        val wasPaid = order?.paid == true
        val status = when {
            order == null || (call["product_id"] != null && call["product_id"] != order.productId) -> 0
            pending -> 2
            order.paid && order.transactionId != tranId -> 0
            else -> { order.paid = true; order.transactionId = tranId; 1 }
        }
        val first = status == 1 && !wasPaid
        val type = order?.productType ?: state.productTypes[call["product_id"] ?: ""] ?: 1
        val amount = order?.money?.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0
        return ok(mapOf(
            "data" to Codec.list(listOf(type, status, call.time, amount, if (first) 1 else 0, order?.sn?.let { sha1(it).take(8) } ?: "")),
            "order_sn" to (order?.sn ?: ""),
            "has_notify_url" to first,
            "ext" to order?.ext,
            "product_id" to (order?.productId ?: call["product_id"]),
        ))
    }

    /** Paid purchase orders of the caller not yet delivered (or just the one asked): time, then sn/product pairs. */
    private fun unfinish(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        val sn = call["order_sn"]
        return orderList(call, state.orders.values.filter { it.uid == user.uid && !it.bonus && it.paid && !it.notified && (sn == null || it.sn == sn) })
    }

    /** Bonus orders granted to the caller and not yet delivered: time, then sn/product pairs. */
    private fun bonus(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        return orderList(call, state.orders.values.filter { it.uid == user.uid && it.bonus && !it.notified })
    }

    private fun orderList(call: Call, list: List<Order>): Reply =
        ok(mapOf("data" to Codec.list(listOf(call.time) + list.sortedBy { it.sn }.flatMap { listOf(it.sn, it.productId) })))

    /** Records that the game delivered an order. */
    private fun modNotify(call: Call): Reply {
        val order = state.orders[call.need("order_sn")] ?: return failReply(2, "order invalid")
        if (!order.paid) return failReply(2, "order unpaid")
        order.notified = true
        return ok(mapOf("order_sn" to order.sn))
    }

    /** ret 1 with the configured pop-up; ret 3 (never ask again) when none is set or it was clicked. */
    private fun payPopUp(call: Call): Reply {
        val user = state.user(call)
        val popup = state.payPopup
        if (popup == null || user == null || user.uid in state.popupClicked) return failReply(3, "no pop-up")
        return ok(mapOf("image" to popup.first, "jump" to popup.second))
    }

    private fun payPopUpClick(call: Call): Reply {
        val user = state.user(call) ?: return failReply(2, "user invalid")
        state.popupClicked.add(user.uid)
        return ok()
    }
}

private fun sha256(s: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
