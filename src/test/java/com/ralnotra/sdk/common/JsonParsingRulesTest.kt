/*
 * Checks the JSON helpers without starting the SDK. parseJson accepts only a well-formed object,
 * and each field reader takes values as the server may type them, strings and numbers alike.
 */
package com.ralnotra.sdk.common

import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import com.ralnotra.sdk.common.util.getLong
import com.ralnotra.sdk.common.util.getString
import com.ralnotra.sdk.common.util.optBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The JSON reading that init options, AB-test maps and server answers rest on. */
class JsonParsingRulesTest {
    @Test
    fun onlyObjectsParse() {
        assertNull(ErrorFormatter.parseJson("{appv"))
        assertNull(ErrorFormatter.parseJson("[1]"))
        assertEquals("2", JsonFields.string(ErrorFormatter.parseJson("""{"appv":"2"}""")!!, "appv", ""))
        // A JSON null reads as the given default, not as the text "null".
        assertEquals("", JsonFields.string(ErrorFormatter.parseJson("""{"appv":null}""")!!, "appv", ""))
    }

    @Test
    fun fieldsReadAsTheServerSendsThem() {
        val o = ErrorFormatter.parseJson("""{"n":"12","b":0,"t":true,"s":"x","o":{}}""")!!
        // "12" arrives as a string, yet getLong gives 12.
        assertEquals(12L, o.getLong("n"))
        assertEquals(listOf(false, true), listOf(o.optBoolean("b"), o.optBoolean("t")))
        assertEquals("12", o.getString("n"))
        // A nested object has no string value, so getString gives null, not its JSON text.
        assertNull(o.getString("o"))
        // stringOrNull gives text for strings, and for numbers as their digits, but null for
        // booleans and objects.
        assertEquals(listOf("x", "12", null, null), listOf("s", "n", "b", "o").map { JsonFields.stringOrNull(o[it]!!) })
    }
}
