/*
 * Parses a JSON string into query init options and returns null if the JSON fails to parse, the
 * type is not a known constant, or the size is not positive. Only "size" is required. A missing
 * "numOfBeforeUser" becomes -1. For example, {"type":"global","size":20} gives size 20, type
 * global and numOfBeforeUser -1.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields

data class Flow998_LbQueryInitOptions(
    val size: Int,
    val type: Type = Type.global,
    val numOfBeforeUser: Int = -1
){
    enum class Type{
        global
    }

    companion object{
        @JvmStatic
        fun parse(s: String): Flow998_LbQueryInitOptions?{
            val map = ErrorFormatter.parseJson(s) ?: return null

            val optionsType = try {
                // valueOf throws for any name other than global; the catch logs it and makes the
                // whole parse return null.
                Type.valueOf(JsonFields.string(map, "type", ""))
            }catch (e: Throwable){
                AppLogger.error(e) {
                    "LbQueryInitOptions::parse type fail - $s"
                }
                return null
            }

            // The size is read as a Long, checked to be above zero, and only then narrowed with
            // toInt.
            val size = JsonFields.long(map, "size", 0L)
            if(size <= 0){
                AppLogger.error {
                    "LbQueryInitOptions::parse size fail - $s"
                }
                return null
            }

            val numOfBeforeUser = JsonFields.long(map, "numOfBeforeUser", -1L)

            return Flow998_LbQueryInitOptions(
                size.toInt(),
                optionsType,
                numOfBeforeUser.toInt(),
            )
        }
    }
}
