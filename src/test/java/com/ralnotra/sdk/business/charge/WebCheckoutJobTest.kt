/*
 * Starts a web checkout through the authorization activity and plays its return by hand. That
 * activity is built from the intent the game started for a result and receives a flow998 redirect.
 * Its result is then fed back to the game, and the charge callback must answer a cancel with no
 * data.
 */
package com.ralnotra.sdk.business.charge

import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A web checkout the buyer cancels comes back as ChargeTransactionCancel to the charge callback. */
class WebCheckoutJobTest : SdkTest() {
    @Test
    fun cancelledCheckoutReachesTheChargeCallback() {
        login()
        val charges = Answers()
        Flow998_UnityPlugin.chargeSetCallback(charges)
        idle(300)
        Flow998_AuthorizationActivity.handle("https://pay.test/checkout")
        val started = shadowOf(game.get()).nextStartedActivityForResult
        val auth = Robolectric.buildActivity(Flow998_AuthorizationActivity::class.java, started.intent).setup()
        // pause, newIntent and resume replay a redirect arriving while the activity is in the
        // background. Here ret=2 is the value expected to end as a cancel.
        auth.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("flow998://pay?ret=2"))).resume()
        val result = shadowOf(auth.get())
        // Robolectric does not pass results between activities on its own, so the result code and
        // intent are handed to the game explicitly.
        shadowOf(game.get()).receiveResult(started.intent, result.resultCode, result.resultIntent)
        check(idle(3_000) { charges.all.isNotEmpty() })
        assertEquals(Answer(0, "ChargeTransactionCancel", ""), charges.all[0])
    }
}
