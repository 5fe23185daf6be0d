package com.ralnotra.sdk.appauth

import android.content.Intent
import com.ralnotra.sdk.business.ActivityResult

/** The intent Flow998_AuthorizationActivity returned with its ret, msg and id_token. */
internal val ActivityResult.intent: Intent? get() = data

/** The result for the log, without the extras' values (they may hold a token). */
internal fun ActivityResult.toDebugString(): String =
    "request=$requestCode,result=$resultCode,extras=${data?.extras?.keySet()}"
