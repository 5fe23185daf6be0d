/*
 * Plays Unity's game activity for the SDK by passing each lifecycle callback, the activity result
 * and the back key on to Flow998_SDKAndroid. On the way up the SDK hears after super has run; on
 * the way down it hears before super, while the activity is still resumed, started or alive.
 */
package com.ralnotra.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralnotra.sdk.Flow998_SDKAndroid

/** Unity's game activity, as far as the SDK sees it: it forwards its lifecycle and back key. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Flow998_SDKAndroid.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        Flow998_SDKAndroid.onResume(this)
    }

    override fun onPause() {
        Flow998_SDKAndroid.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        Flow998_SDKAndroid.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        Flow998_SDKAndroid.onDestroy()
        super.onDestroy()
    }

    @Deprecated("Unity forwards the activity result this way")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Flow998_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Unity forwards the back key this way")
    override fun onBackPressed() {
        // With no super call the back key does not finish the activity, so only Flow998_SDKAndroid
        // reacts to it.
        Flow998_SDKAndroid.onBackPressed()
    }
}
