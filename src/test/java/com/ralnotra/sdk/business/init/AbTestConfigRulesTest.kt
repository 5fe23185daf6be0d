/*
 * Registers one AbTestConfigHandler on the EventBus by hand, and marks the Init event handled in
 * place of a full start. The cache holds a value that is not JSON, and remote config holds a
 * js_content map. Each ask posts an AbtestConfig request with a once flag and 5, then at once a
 * stop. The answers record the code and map, and the cache is read at the end.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.storage.Storage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * AbTestConfigHandler alone on the bus, before remote config is ready: an unreadable cache falls
 * through to the network wait, a stop ends that wait, and only a `once` answer refills the cache.
 */
@RunWith(RobolectricTestRunner::class)
class AbTestConfigRulesTest {
    @Test
    fun badCacheWaitsAndStopAnswers() {
        ActivityHolder.currentActivity = Robolectric.buildActivity(Activity::class.java).get()
        Storage.sdkStorage().putString(StorageKeys.abConfigKey, "{bad")
        FirebaseRemoteConfig.getInstance().setValue("js_content", """{"a":"1"}""")
        EventBus.register(AbTestConfigHandler(InitConfig(InitModule()), ClassLogger(AbTestConfigHandler::class)))
        EventBus.markHandled(intArrayOf(LifecycleEvent.Init.ordinal))
        val answers = ArrayList<String>()
        // The stop follows each request at once, so every answer must come before any network
        // fetch completes.
        val ask = { once: Boolean ->
            EventBus.post(LifecycleEvent.AbtestConfig.ordinal, Pair(once, 5)) { code: Int, _: String, map: Any? ->
                answers.add("$code $map")
            }
            EventBus.post(LifecycleEvent.AbtestConfigStop.ordinal)
        }
        ask(true)
        ask(false)
        // Code 1 for the once request and 0 for the other, yet both carry js_content's map, shown
        // as {a=1}.
        assertEquals(listOf("1 {a=1}", "0 {a=1}"), answers)
        // The unreadable cache now holds js_content's JSON text.
        assertEquals("""{"a":"1"}""", Storage.sdkStorage().getString(StorageKeys.abConfigKey))
    }
}
