package com.ralnotra.sdk.common.util

import android.content.pm.ApplicationInfo
import com.ralnotra.sdk.common.ActivityHolder

object Clock {
    /** Wall-clock time in milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /** Whether the game is a debuggable build, which logs events by name. */
    fun isDebug(): Boolean =
        ActivityHolder.context?.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false

    /** Stops the app when the SDK cannot go on, as the other fatal paths do. */
    fun stop() = exit()

    /** A fixed-length id derived from [id], so the id itself is not handed out. */
    fun hashId(id: String?): String = hash(id ?: "")
}
