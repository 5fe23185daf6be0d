/*
 * Fetches the backend's product type list with one POST to the api host and hands it to the
 * caller. The reply's content.data JSON array becomes a map keyed by product id, and it is passed
 * on together with content.tag. Any transport or parse failure ends in fn(null, null), so a
 * non-null map always means success.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.ChargeApi
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import org.json.JSONArray

/** Loads the product types the backend keeps for this game, with the tag of that list. */
class ProductTypeLoader {
    /** [fn] gets the types by product id and the list's tag, or (null, null) when the load failed. */
    fun load(fn: (Map<String, ProductCatalog.TypeInfo>?, String?) -> Unit) {
        ChargeApi.request(
            HttpRequest("POST", AdConfig.buildUrl(AdConfig.settings().apiHost, "/sdk/api/productTypes")),
            emptyMap(),
            6
        ) { error, response, _ ->
            if (error != null) {
                fn(null, null)
                return@request
            }
            try {
                // A missing response or body throws at the !!, and the catch below turns that into
                // a failure.
                val content = JsonFields.getJsonObject(response!!.json()!!, "content") ?: throw Exception("content empty")
                // A missing data field is read as "[]", which gives an empty map rather than a
                // failure.
                val array = JSONArray(JsonFields.getString(content, "data") ?: "[]")
                val types = LinkedHashMap<String, ProductCatalog.TypeInfo>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // A missing product_id or product_type throws and fails the whole load. For a
                    // duplicate id, the later item wins. An empty game_product_id is stored as
                    // null.
                    types[item.getString("product_id")] = ProductCatalog.TypeInfo(
                        item.getInt("product_type"),
                        item.optString("game_product_id").ifEmpty { null },
                    )
                }
                AppLogger.info { "productTypes - ${types.keys}" }
                // A missing tag is passed as "", so the tag is never null after a successful load.
                fn(types, JsonFields.getString(content, "tag") ?: "")
            } catch (t: Throwable) {
                ErrorReporter.report(ErrorFormatter.format(t, "productTypes resp err"))
                fn(null, null)
            }
        }
    }
}
