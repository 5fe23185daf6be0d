package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields

/** What the game shares: a text and/or a link, and the chooser's title. */
data class Flow998_SocialShareOptions(val title: String?, val text: String?, val url: String?) {
    companion object {
        /** The options, or null when [s] is null, not a JSON object, or has neither text nor url. */
        @JvmStatic
        fun parse(s: String?): Flow998_SocialShareOptions? {
            val map = s?.let { ErrorFormatter.parseJson(it) } ?: return null
            val options = Flow998_SocialShareOptions(
                JsonFields.optString(map, "title"),
                JsonFields.optString(map, "text"),
                JsonFields.optString(map, "url"),
            )
            return if (options.text.isNullOrEmpty() && options.url.isNullOrEmpty()) null else options
        }
    }
}
