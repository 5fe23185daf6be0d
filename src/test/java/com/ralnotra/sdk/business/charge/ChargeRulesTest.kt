/*
 * Exercises the purchase pieces without the bridge. ChargeHandler.TransactionQueue is fed small
 * transactions that differ only in id and replace flag. The ChargeManager notifier holds back a
 * second subscription renewal until the first order is finished. partitionByType splits product
 * ids by their stored type. Robolectric supplies the activity and the main looper that the until
 * helper drives.
 */
package com.ralnotra.sdk.business.charge

import android.app.Activity
import android.os.Looper
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.common.ActivityHolder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules purchases rest on: one send per transaction id at a time, and the store query split. */
@RunWith(RobolectricTestRunner::class)
class ChargeRulesTest {
    /**
     * Every field except the transaction id and the replacesHead answer is empty or fixed, so the
     * tests vary only these two.
     */
    private class Tran(private val id: String, private val replaces: Boolean) : ChargeTransaction(false) {
        override fun getMerchantId() = ""
        override fun getProductId() = "p"
        override fun getChannel() = ""
        override fun getOrderSn() = ""
        override fun getTransactionId() = id
        override fun complete() {}
        override fun buildExtras(products: ProductCatalog) = emptyMap<String, Any>()
        override fun replacesHead() = replaces
    }

    @Test
    fun queueSendsOneAtATimeAndResendsAfterAFailedDelivery() {
        val queue = ChargeHandler.TransactionQueue()
        val first = Tran("t", false)
        assertTrue(queue.offer(first))
        // A second copy while the first is in flight waits behind it.
        assertFalse(queue.offer(Tran("t", false)))
        // A failed delivery keeps the head for the retry, which takes it once.
        queue.setRunning(false)
        // The retry gets the same object back. A second takeNext returns null, so one head is not
        // handed out twice.
        assertSame(first, queue.takeNext())
        assertEquals(null, queue.takeNext())
        // The id t was offered twice, so the first finishHead answers false and only the second
        // answers true.
        assertFalse(queue.finishHead(first))
        assertTrue(queue.finishHead(first))
    }

    @Test
    fun storeCopyReplacesTheQueuedHead() {
        val queue = ChargeHandler.TransactionQueue()
        // With replacesHead true, a second offer of the same id swaps out the queued object
        // instead of waiting behind it. One finishHead then clears it.
        queue.offer(Tran("t", true))
        val newer = Tran("t", true)
        assertFalse(queue.offer(newer))
        queue.setRunning(false)
        assertSame(newer, queue.takeNext())
        assertTrue(queue.finishHead(newer))
    }

    @Test
    fun aDeferredPurchaseIsReportedOnceTheOneBeforeItIsFinished() {
        ActivityHolder.currentActivity = Robolectric.buildActivity(Activity::class.java).get()
        val reported = CopyOnWriteArrayList<String>()
        // Collects the order numbers the notifier reports to the SDK callback.
        SdkConstants.callbackHolder.value = { _, _, data -> reported.add(data.orderSn) }
        val notifier = ChargeManager().notifier
        // Idles the main looper up to 200 times, 10 ms apart, and stops idling once done holds. It
        // does not fail when done never holds, so the asserts that follow do the checking.
        fun until(done: () -> Boolean) = repeat(200) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        // Two renewals of one subscription (product type 3) for one user: the second waits for the first.
        fun renewal(n: Int) = ChargeHandler.ChargeResult("u", true, 1, null, "SP_$n", 3, null, true, "$n", null).let {
            // Each renewal is a new transaction, t1 or t2, carrying order SP_1 or SP_2.
            notifier.notify(Tran("t$n", false).apply { applyResult(it) }, it)
        }
        renewal(1)
        until { reported.size == 1 }
        renewal(2)
        until { reported.size == 2 }
        // After up to about two seconds of waiting for a second report, only SP_1 has come in, so
        // the second renewal is still held.
        assertEquals(listOf("SP_1"), reported)
        // Finishing SP_1 releases the held renewal, which is then reported.
        notifier.finishOrder("SP_1")
        until { reported.size == 2 }
        assertEquals(listOf("SP_1", "SP_2"), reported)
    }

    @Test
    fun partitionSendsSubscriptionsApartAndUnknownIdsToBoth() {
        val manager = ChargeManager()
        // Types 1 and 2 are stored for a and d, and type 3 for b. The id c gets no stored type.
        manager.productStore.putTypes(
            mapOf("a" to ProductCatalog.TypeInfo(1, null), "b" to ProductCatalog.TypeInfo(3, null), "d" to ProductCatalog.TypeInfo(2, null)),
            "t",
        )
        // The in-app list is a, c, d and the subscription list is b, c. The untyped id c goes to
        // both, and each list keeps the input order.
        assertEquals(Pair(listOf("a", "c", "d"), listOf("b", "c")), manager.partitionByType(listOf("a", "b", "c", "d")))
    }
}
