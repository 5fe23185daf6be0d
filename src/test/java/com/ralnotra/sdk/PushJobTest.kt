/*
 * Calls the message service's token and message handlers directly after login, then checks the
 * backend's recorded requests and state.
 */
package com.ralnotra.sdk

import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

/** A data message is dispatched (reported, its link kept); a new token reaches the server. */
class PushJobTest : SdkTest() {
    @Test
    fun messagesAndTokensAreDispatched() {
        login()
        val service = Robolectric.buildService(Flow998_MessageService::class.java).create().get()
        service.onNewToken("push-tok-1")
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Soup", "body" to "ready", "link" to "flow998://main?msg=gift&id=5")))
        // The parameters of the first request to path whose k equals v, or null.
        val sent = { path: String, k: String, v: String -> backend.requests.firstOrNull { it.first == path && it.second[k] == v }?.second }
        idle(5000) { sent("/flowsdk/push_token", "push_token", "push-tok-1") != null && sent("/flowsdk/event", "event", "push_receive") != null }
        val token = sent("/flowsdk/push_token", "push_token", "push-tok-1")
        assertNotNull(token)
        // The backend keeps the token under the device_id that the same request carried.
        assertEquals("push-tok-1", backend.state.pushTokens[token!!["device_id"]])
        // The kept link answers a callback set afterwards with its msg and id.
        assertEquals(Answer(1, "gift", "5"), call { Flow998_UnityPlugin.activeSetCallback(it) })
    }
}
