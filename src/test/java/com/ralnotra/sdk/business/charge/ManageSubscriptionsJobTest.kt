/*
 * Calls manageSubscriptions after init and reads the activity the game started. It must be an
 * intent aimed at the Play Store package, whose data carries the product as sku and the game's own
 * package name as id.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Play Store's subscriptions page for the product. */
class ManageSubscriptionsJobTest : SdkTest() {
    @Test
    fun opensThePlayStorePage() {
        init()
        Flow998_UnityPlugin.manageSubscriptions("vip_month")
        idle(200)
        val intent = shadowOf(game.get()).nextStartedActivity
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("vip_month", intent.data!!.getQueryParameter("sku"))
        assertEquals(game.get().packageName, intent.data!!.getQueryParameter("id"))
    }
}
