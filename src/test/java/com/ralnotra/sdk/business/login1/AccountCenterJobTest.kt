/*
 * Logs in, opens the account center through the bridge and reads the started activity's URL. It
 * must sit under the backend's user center path, and fetching it from the test backend must return
 * a page naming the logged-in uid.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The account center opens the server's page of the logged-in user. */
class AccountCenterJobTest : SdkTest() {
    @Test
    fun showsUsersPage() {
        val uid = JSONObject(login().data).getString("uid")
        Flow998_UnityPlugin.showAccountCenter()
        idle(300)
        val page = shadowOf(game.get()).nextStartedActivity.data.toString()
        assertTrue(page.startsWith(backend.url() + "/sdk/user1/center"))
        assertTrue(URL(page).readText().contains("uid $uid"))
    }
}
