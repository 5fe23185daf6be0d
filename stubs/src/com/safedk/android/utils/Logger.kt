// Stand-in for SafeDK's Logger (an ad-SDK monitoring library, not served here): writes to the
// Android log under the tag "SafeDK".
package com.safedk.android.utils

import android.util.Log

object Logger {
    @JvmStatic
    fun d(msg: String) {
        Log.d("SafeDK", msg)
    }
}
