/*
 * Calls socialShare after init and inspects the chooser intent the game activity started.
 */
package com.ralnotra.sdk

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A share sheet with the game's text and link; bad options are refused at once. */
class ShareJobTest : SdkTest() {
    @Test
    fun shareStartsTheShareSheet() {
        init()
        val shared = call { Flow998_UnityPlugin.socialShare("""{"title":"Cook","text":"My soup","url":"https://x.test/s"}""", it) }
        assertEquals(1, shared.ret)
        val chooser = shadowOf(game.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Text and url are joined with one space; the title does not appear in EXTRA_TEXT.
        assertEquals("My soup https://x.test/s", send.getStringExtra(Intent.EXTRA_TEXT))
        // A title alone is refused with ret 0 and the message options invalid.
        assertEquals(Answer(0, "options invalid", ""), call { Flow998_UnityPlugin.socialShare("{\"title\":\"t\"}", it) })
    }
}
