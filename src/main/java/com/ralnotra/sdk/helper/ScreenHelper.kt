/*
 * Each access reads the current activity's resources, so both getters throw while no activity is
 * set.
 */
package com.ralnotra.sdk.helper

import android.content.res.Configuration
import com.ralnotra.sdk.common.ActivityHolder

/** The current activity's screen. */
object ScreenHelper {
    /** "WIDTHxHEIGHT" in pixels. */
    val screenSize: String
        get() = ActivityHolder.currentActivity!!.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    /**
     * Any orientation but landscape, including undefined, counts as portrait.
     */
    val isPortrait: Boolean
        get() = ActivityHolder.currentActivity!!.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
