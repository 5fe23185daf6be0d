package com.ralnotra.sdk

import com.ralnotra.sdk.business.AppInfo
import com.ralnotra.sdk.common.ActivityHolder

/** The start-up check: the SDK runs only inside the app its settings were built for. */
object N1 {
    /** 1 when the running app's package is the configured app id, 0 otherwise (or before any activity). */
    @JvmStatic
    fun e(): Int {
        val context = ActivityHolder.context ?: return 0
        return if (context.packageName == AppInfo.instance.appId) 1 else 0
    }
}
