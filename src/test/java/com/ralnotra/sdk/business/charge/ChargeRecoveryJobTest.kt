/*
 * Seeds the test backend with a paid order and a granted bonus for the logged-in user, then runs
 * recovery through the bridge. It waits for both the ChargeRecovery event result and the charge
 * callback. The order numbers are compared as a set, so their order does not matter.
 */
package com.ralnotra.sdk.business.charge

import backend.Order
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** A paid order not yet delivered and a bonus order reach the charge callback on recovery. */
class ChargeRecoveryJobTest : SdkTest() {
    @Test
    fun recoveryRedeliversOrders() {
        val uid = JSONObject(login().data).getString("uid")
        val charges = Answers()
        Flow998_UnityPlugin.chargeSetCallback(charges)
        idle(500)
        // paid is set after construction, so the order enters the backend map already paid, keyed
        // by its order number.
        val paid = Order("FO_PAID", uid, "gold_100", 1, "0.99", "USD", "x", false).apply { this.paid = true }
        backend.state.orders[paid.sn] = paid
        val bonus = backend.state.grantBonus(uid, "vip_month")
        val results = ArrayList<String>()
        // Observed before recovery starts, so the ChargeRecovery result cannot be missed.
        EventBus.observe(LifecycleEvent.ChargeRecovery.ordinal) { _, msg, _ -> results.add(msg) }
        Flow998_UnityPlugin.chargeRecovery()
        // Waits for at least two deliveries and one recovery result. A repeated delivery of the
        // same order would still pass, because the check below uses a set.
        check(idle(15_000) { charges.all.size >= 2 && results.isNotEmpty() })
        // The store has no purchase to recover: Success.
        assertEquals(listOf("Success"), results)
        assertEquals(setOf(paid.sn, bonus.sn), charges.all.map { JSONObject(it.data).getString("orderSn") }.toSet())
    }
}
