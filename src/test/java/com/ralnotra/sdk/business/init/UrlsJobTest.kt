package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** The URLs come from the app's settings; the platform is android. */
class UrlsJobTest : SdkTest() {
    @Test
    fun urlsAndPlatform() {
        assertEquals("http://127.0.0.1:8080/sdk/page/user", Flow998_UnityPlugin.getUserURL())
        assertEquals("http://127.0.0.1:8080/sdk/page/privacy", Flow998_UnityPlugin.getPrivacyURL())
        assertEquals("android", Flow998_UnityPlugin.getPlatform())
    }
}
