/*
 * Sets a key twice, reads it and a missing key back, then destroys the game activity and starts a
 * new one. Values must outlive that activity instance.
 */
package com.ralnotra.sdk.common

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.example.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The game's values stay across calls and a restart of its activity; a missing one is "". */
class LocalStorageJobTest : SdkTest() {
    @Test
    fun valuesKeptAndMissingIsEmpty() {
        Flow998_UnityPlugin.localSetString("level", "7")
        // The second set replaces the first; only "8" is read back.
        Flow998_UnityPlugin.localSetString("level", "8")
        assertEquals("8", Flow998_UnityPlugin.localGetString("level"))
        assertEquals("", Flow998_UnityPlugin.localGetString("none"))
        game.pause().stop().destroy()
        // A new activity instance reads the same value, so it is kept beyond the destroyed one.
        game = Robolectric.buildActivity(GameActivity::class.java).setup()
        idle(100)
        assertEquals("8", Flow998_UnityPlugin.localGetString("level"))
    }
}
