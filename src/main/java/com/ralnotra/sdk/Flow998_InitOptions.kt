package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields

/** The game's init options; "" as appv keeps the app's own version. */
class Flow998_InitOptions(val appv: String) {
    companion object {
        /** The options from the game's JSON map, or null when it is not a JSON object. */
        @JvmStatic
        fun parse(s: String): Flow998_InitOptions? {
            val map = ErrorFormatter.parseJson(s) ?: return null
            return Flow998_InitOptions(JsonFields.string(map, "appv", ""))
        }
    }
}
