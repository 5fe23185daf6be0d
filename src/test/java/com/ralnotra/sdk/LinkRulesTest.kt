/*
 * Builds Flow998_ReceiverActivity straight from intents, without the SDK started, and inspects
 * what it started, whether it finished, the link LaunchHandler kept and what was logged at ERROR
 * level.
 */
package com.ralnotra.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.ralnotra.sdk.business.init.InitState
import com.ralnotra.sdk.business.init.LaunchHandler
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.logger.LogSink
import com.ralnotra.sdk.example.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Flow998_ReceiverActivity's routing of links, without the SDK started. */
@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    private fun receive(intent: Intent) = Robolectric.buildActivity(Flow998_ReceiverActivity::class.java, intent).setup().get()
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /** A main link is kept; the game is launched only while no game activity was created. */
    @Test
    fun mainLinkLaunchesTheGameOnlyWhenItIsNotRunning() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = ComponentName(context, GameActivity::class.java)
        // Makes GameActivity the package's launcher activity, the component a cold main link is
        // expected to start.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // At state 0 rather than CREATED, the receiver launches the game and keeps the link for
        // LaunchHandler.
        InitState.instance.state().value = 0
        val cold = receive(view("flow998://main?id=1"))
        assertEquals(launcher, shadowOf(cold).nextStartedActivity?.component)
        assertEquals("1", LaunchHandler.takePendingUri()?.getQueryParameter("id"))
        InitState.instance.state().value = InitState.CREATED
        assertNull(shadowOf(receive(view("flow998://main?id=2"))).nextStartedActivity)
        // The cold-start receiver finishes itself after launching.
        assertTrue(cold.isFinishing)
    }

    /** A host nobody registered is reported, and nothing is started. */
    @Test
    fun unknownHostIsReported() {
        val errors = mutableListOf<String>()
        // Keeps only ERROR-level messages, with the throwable's message appended, for the
        // assertion to search.
        AppLogger.addSink(object : LogSink() {
            override fun write(level: Int, tag: String, message: String, error: Throwable?) {
                if (level == android.util.Log.ERROR) errors.add(message + error?.message)
            }
        })
        val receiver = receive(view("flow998://nowhere"))
        assertNull(shadowOf(receiver).nextStartedActivity)
        assertTrue(receiver.isFinishing)
        assertTrue(errors.toString(), errors.any { it.contains("host invalid=nowhere") })
    }

    /**
     * Records the current activity during onCreate and keeps the finish callback for the test to
     * call later.
     */
    class Page : Flow998_ReceiverActivity.InternalActivity() {
        override fun onCreate(finish: () -> Unit) {
            created.add(ActivityHolder.currentActivity)
            closer = finish
        }
    }

    /** An internal activity runs once, as the current activity until it finishes. */
    @Test
    fun internalActivityRunsOnceAndRestoresTheCurrentActivity() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The game is made current by hand; startInternalActivity starts from it, and it must be
        // current again afterwards.
        ActivityHolder.currentActivity = game
        Flow998_ReceiverActivity.startInternalActivity(Page::class.java)
        val intent = shadowOf(game).nextStartedActivity
        // The intent the game started is fed to a receiver built directly, as the system would
        // deliver it.
        val receiver = receive(intent)
        assertEquals(listOf<Activity?>(receiver), created)
        assertSame(receiver, ActivityHolder.currentActivity)
        assertTrue(!receiver.isFinishing)
        // Calling the kept callback finishes the receiver and puts the game back as the current
        // activity.
        closer!!()
        assertTrue(receiver.isFinishing)
        assertSame(game, ActivityHolder.currentActivity)
        // Delivering the same intent again creates no second Page.
        receive(intent)
        assertEquals(1, created.size)
    }

    companion object {
        /**
         * Kept in the companion so that Page instances, which the receiver creates, can report to
         * the test.
         */
        val created = mutableListOf<Activity?>()
        var closer: (() -> Unit)? = null
    }
}
