/*
 * Logs in and gives the test backend a pop-up image, a project drawable loaded by file URI, plus a
 * jump url. It then pays a store purchase and charges it. Once the charge succeeds and a dialog
 * shows, tapping the offer image must start the jump url and record a click for the user on the
 * backend. The close button must fit inside the screen width and dismiss the dialog.
 */
package com.ralnotra.sdk.business.charge

import android.view.View
import android.widget.ImageView
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import com.ralnotra.sdk.helper.ResourceHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** After a paid purchase the server's offer shows in a pop-up; a tap opens its jump url and is posted, close dismisses. */
class PayPopupJobTest : SdkTest() {
    @Test
    fun offerShowsAfterAPaidPurchase() {
        val uid = JSONObject(login().data).getString("uid")
        val image = File("src/main/res/drawable/flow998_res_login_btn_gg.png").toURI().toString()
        backend.state.payPopup = image to "https://offer.test/sale"
        val charges = Answers()
        Flow998_UnityPlugin.chargeSetCallback(charges)
        // The purchase is paid in the store before the charge, so the charge ends in success
        // rather than a cancel.
        payPurchases("GPA.2")
        Flow998_UnityPlugin.charge("{\"productId\":\"gold_100\"}")
        check(idle(15_000) { charges.all.isNotEmpty() && ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(1, charges.all.single().ret)

        val dialog = ShadowDialog.getLatestDialog()
        val activity = game.get()
        val offer = dialog.findViewById<ImageView>(ResourceHelper.getViewId(activity, "iv_amount_bg"))
        assertNotNull(offer.drawable)
        offer.performClick()
        assertEquals("https://offer.test/sale", shadowOf(activity).nextStartedActivity.dataString)
        check(idle(5_000) { uid in backend.state.popupClicked })

        val close = dialog.findViewById<View>(ResourceHelper.getViewId(activity, "btn_amount_close"))
        val at = IntArray(2).also { close.getLocationOnScreen(it) }
        // at[0] plus the width must not pass the display width, so the close button is not pushed
        // off the right edge.
        assertTrue(close.width > 0 && at[0] + close.width <= activity.resources.displayMetrics.widthPixels)
        close.performClick()
        assertFalse(dialog.isShowing)
    }
}
