package com.ralnotra.sdk.common

import android.app.Activity
import android.content.Context

/** The game's current activity, which dialogs, intents and billing start from. */
object ActivityHolder {
    @Volatile
    var currentActivity: Activity? = null
        set(value) {
            field = value
            if (value != null) context = value.applicationContext
        }

    /** The application, kept once an activity was seen, for storage and settings. */
    @Volatile
    internal var context: Context? = null
        private set
}
