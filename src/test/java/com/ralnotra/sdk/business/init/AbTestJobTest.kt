/*
 * Sets two remote config keys before init and reads the AB-test map through the bridge. The map
 * starts from js_content, with ab_content's value winning for shared keys and its extra keys left
 * out. A later remote change shows only when the second argument is 0, while 1 serves the stored
 * map.
 */
package com.ralnotra.sdk.business.init

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The AB-test map from remote config; with once, the stored map is served. */
class AbTestJobTest : SdkTest() {
    @Test
    fun abTestMapFromRemoteConfigThenFromCache() {
        val remote = FirebaseRemoteConfig.getInstance()
        remote.setValue("js_content", """{"a":"1","b":"js"}""")
        remote.setValue("ab_content", """{"b":"ab","n":2}""")
        init()
        val first = call { Flow998_UnityPlugin.abtestConfig(5, 1, it) }
        assertEquals(1, first.ret)
        val map = JSONObject(first.data)
        // b comes from ab_content over js_content, and n, found only in ab_content, is missing.
        assertEquals(listOf("1", "ab", false), listOf(map.get("a"), map.get("b"), map.has("n")))
        remote.setValue("ab_content", """{"b":"new"}""")
        assertEquals("ab", JSONObject(call { Flow998_UnityPlugin.abtestConfig(5, 1, it) }.data).get("b"))
        assertEquals("new", JSONObject(call { Flow998_UnityPlugin.abtestConfig(5, 0, it) }.data).get("b"))
    }
}
