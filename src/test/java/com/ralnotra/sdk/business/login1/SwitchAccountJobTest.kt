/*
 * Drives account switching through Flow998_UnityPlugin against the test backend. It logs in as a
 * guest, then switches to an unknown type and to "fb". Last it passes an empty type, which opens
 * the login dialog, and clicks its guest button before and after the agreement box is ticked.
 */
package com.ralnotra.sdk.business.login1

import android.view.View
import android.widget.CheckBox
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.helper.ResourceHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A bad type is refused, a named type switches to its user; with no type the login dialog
 * picks one, and only once the agreement box is ticked.
 */
class SwitchAccountJobTest : SdkTest() {
    @Test
    fun switchesUser() {
        val guest = JSONObject(login().data).getString("uid")
        assertEquals("LoginNoSupport", call { Flow998_UnityPlugin.switchAccount("xx", it) }.msg)
        val fb = JSONObject(call { Flow998_UnityPlugin.switchAccount("fb", it) }.data)
        assertEquals("fb", fb.getString("type"))
        // The backend's login route makes a new user for a platform id it has not seen, so the fb
        // account can't share the guest uid.
        assertNotEquals(guest, fb.getString("uid"))
        assertEquals(fb.getString("uid"), JSONObject(Flow998_UnityPlugin.getUser()).getString("uid"))

        val picked = Answers()
        Flow998_UnityPlugin.switchAccount("", picked)
        idle(300)
        val dialog = ShadowDialog.getLatestDialog()
        fun <T : View> view(name: String) = dialog.findViewById<T>(ResourceHelper.getViewId(game.get(), name))
        // The views are looked up by resource name, so renaming a layout id breaks this lookup at
        // runtime, not at compile time.
        view<View>("flow998_res_login_button_guest").performClick()
        idle(300)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("User Agreement"))
        // With the box unticked, the click only shows the toast and sends nothing to the callback.
        assertTrue(picked.all.isEmpty())
        view<CheckBox>("flow998_res_login_cb_def").isChecked = true
        view<View>("flow998_res_login_button_guest").performClick()
        assertTrue(idle(10_000) { picked.all.isNotEmpty() })
        // The guest route finds the user already holding this device id, so the picked account is
        // the first guest again.
        assertEquals(guest, JSONObject(picked.all[0].data).getString("uid"))
    }
}
