package com.ralnotra.sdk.business.fb

import com.ralnotra.sdk.business.ActivityResult
import com.ralnotra.sdk.business.push.PushManager

/** Activity results as app events, to follow sign-in and store flows. */
object FbEvents {
    fun track(result: ActivityResult) = PushManager.get().log(
        "activity_result",
        mapOf("request_code" to result.requestCode, "result_code" to result.resultCode),
    )
}
