/*
 * Asks the store, after login and with the charge callback set, for one subscription and one
 * in-app product. The answer must keep the order of the request and carry the subscription's
 * price.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

/** The store's products for the asked ids, in the asked order, subscriptions too. */
class ChargeProductsJobTest : SdkTest() {
    @Test
    fun productsComeInTheAskedOrder() {
        login()
        Flow998_UnityPlugin.chargeSetCallback(Answers())
        idle(500)
        // The subscription id is put first, so an answer ordered by product type instead of by the
        // request would fail.
        val answer = call { Flow998_UnityPlugin.chargeProducts("[\"vip_month\",\"gold_100\"]", it) }
        assertEquals(answer.toString(), 1, answer.ret)
        val list = JSONArray(answer.data)
        assertEquals(listOf("vip_month", "gold_100"), (0 until list.length()).map { list.getJSONObject(it).getString("productId") })
        assertEquals("4.99", list.getJSONObject(0).getString("price"))
    }
}
