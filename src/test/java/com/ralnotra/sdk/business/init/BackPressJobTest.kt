/*
 * Sends a back press through the bridge without calling init and checks the alert dialog's
 * message. Tapping its positive button must finish the game activity.
 */
package com.ralnotra.sdk.business.init

import android.app.AlertDialog
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

/** With return_exit "1" in the settings, back shows the exit dialog. */
class BackPressJobTest : SdkTest() {
    @Test
    fun backShowsExitDialog() {
        Flow998_UnityPlugin.onBackPressed()
        idle(100)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Do you want to quit the game?", shadowOf(dialog).message)
        // The positive button confirms leaving. The activity reports finishing once the main
        // looper has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
        assertTrue(game.get().isFinishing)
    }
}
