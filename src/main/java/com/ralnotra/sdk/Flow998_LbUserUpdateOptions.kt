/*
 * Holds optional name, photo and country values read from JSON. The has* checks treat null and
 * empty strings the same, so callers can skip fields that were not supplied.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields

data class Flow998_LbUserUpdateOptions (
    val name: String?,
    val photo: String?,
    val country: String?
){
    fun hasName() = !name.isNullOrEmpty()
    fun hasCountry() = !country.isNullOrEmpty()
    fun hasPhoto() = !photo.isNullOrEmpty()

    companion object{
        @JvmStatic
        fun parse(s: String): Flow998_LbUserUpdateOptions?{
            // Only a failed JSON parse returns null; each field is taken exactly as optString
            // yields it.
            val map = ErrorFormatter.parseJson(s) ?: return null
            return Flow998_LbUserUpdateOptions(
                name = JsonFields.optString(map, "name"),
                photo = JsonFields.optString(map, "photo"),
                country = JsonFields.optString(map, "country")
            )
        }
    }
}
