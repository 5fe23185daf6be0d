/*
 * Feeds flow998 links to the receiver activity after the game has started.
 */
package com.ralnotra.sdk

import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.example.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A main link reaches the active callback; a registered host opens its activity. */
class LinkJobTest : SdkTest() {
    /**
     * Runs the receiver with a VIEW intent for link and returns it, so the intents it started can
     * be read.
     */
    private fun open(link: String) =
        Robolectric.buildActivity(Flow998_ReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun linksReachTheGame() {
        val answers = Answers()
        Flow998_UnityPlugin.activeSetCallback(answers)
        open("flow998://main?msg=hello&id=42")
        idle(500) { answers.all.isNotEmpty() }
        // The msg and id query values come back as the answer's msg and data.
        assertEquals(listOf(Answer(1, "hello", "42")), answers.all)

        // Registering the host makes the receiver start that class with the unchanged link as its
        // data.
        Flow998_ReceiverActivity.host2ActivityClass["shop"] = GameActivity::class.java
        val started = shadowOf(open("flow998://shop?item=1")).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component?.className)
        assertEquals("flow998://shop?item=1", started.dataString)
    }
}
