/*
 * Observes RequestView events and asks for a review twice through the bridge. The first request
 * ends with code 1 and starts no activity. After review_shop is set to 1, the second also ends
 * with code 1 but opens the game's details page in the store app.
 */
package com.ralnotra.sdk.business.init

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A review request answers 1 through the review library's failure, or opens the store page. */
class ReviewJobTest : SdkTest() {
    @Test
    fun reviewAnswersThenStorePage() {
        val results = ArrayList<Int>()
        EventBus.observe(LifecycleEvent.RequestView.ordinal) { code, _, _ -> results.add(code) }
        Flow998_UnityPlugin.requestReview()
        // The boolean this wait returns is ignored, so the assertion that follows does the
        // checking.
        idle(5000) { results.isNotEmpty() }
        assertEquals(listOf(1), results)
        assertEquals(null, shadowOf(game.get()).nextStartedActivity)
        // Setting the flag after init still switches the next request to the store page, so it is
        // read at request time.
        FirebaseRemoteConfig.getInstance().setValue("review_shop", "1")
        Flow998_UnityPlugin.requestReview()
        idle(1000) { results.size > 1 }
        assertEquals(listOf(1, 1), results)
        val intent = shadowOf(game.get()).nextStartedActivity
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.norrivex.cooking.school.chef", intent.dataString)
    }
}
