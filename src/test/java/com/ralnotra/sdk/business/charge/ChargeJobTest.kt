package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Unpaid and bad purchases fail through the charge callback; a paid one is delivered, then finished. */
class ChargeJobTest : SdkTest() {
    @Test
    fun purchaseIsDeliveredAndFinished() {
        login()
        val charges = Answers()
        Flow998_UnityPlugin.chargeSetCallback(charges)
        // Before the store has connected: the charge waits for it, then the buyer leaves unpaid.
        Flow998_UnityPlugin.charge("{\"productId\":\"gold_100\"}")
        check(idle(15_000) { charges.all.size == 1 })
        assertEquals(Answer(0, "ChargeTransactionCancel", ""), charges.all[0])
        Flow998_UnityPlugin.charge("{}")
        check(idle(5_000) { charges.all.size == 2 })
        assertEquals("ChargeParamsError", charges.all[1].msg)

        payPurchases("GPA.1")
        Flow998_UnityPlugin.charge("{\"productId\":\"gold_100\",\"ext\":\"e1\"}")
        check(idle(15_000) { charges.all.size == 3 })
        val paid = charges.all[2]
        assertEquals(paid.toString(), 1, paid.ret)
        val data = JSONObject(paid.data)
        assertEquals(listOf("gold_100", "e1", true), listOf(data.getString("productId"), data.getString("ext"), data.getBoolean("notify")))
        val sn = data.getString("orderSn")
        Flow998_UnityPlugin.chargeFinish(sn)
        check(idle(10_000) { backend.requests.any { it.first == "/sdk/api/modNotify" && it.second["order_sn"] == sn } })
    }
}
