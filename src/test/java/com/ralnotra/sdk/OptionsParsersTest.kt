/*
 * Feeds each options parser well-formed, partial and malformed JSON text and compares the results;
 * a parser returns null for input it refuses.
 */
package com.ralnotra.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** The parsers of the game's JSON options: valid, invalid and missing fields. */
class OptionsParsersTest {
    @Test
    fun chargeOptions() {
        assertEquals(
            Flow998_ChargeOptions("p1", "g1", "e", "r1", "Chef", "s1", 5L),
            Flow998_ChargeOptions.parse("""{"productId":"p1","gameProductId":"g1","ext":"e","roleId":"r1","roleName":"Chef","serverId":"s1","roleLevel":5}"""),
        )
        // A numeric string is accepted for roleLevel.
        assertEquals(7L, Flow998_ChargeOptions.parse("""{"productId":"p1","roleLevel":"7"}""")?.roleLevel)
        // A missing productId becomes an empty string, while the other missing fields stay null.
        assertEquals(Flow998_ChargeOptions("", "g1", null, null, null, null, null), Flow998_ChargeOptions.parse("""{"gameProductId":"g1"}"""))
        assertNull(Flow998_ChargeOptions.parse("p1"))
        // A JSON array is refused, as plain text is.
        assertNull(Flow998_ChargeOptions.parse("""["p1"]"""))
    }

    @Test
    fun socialShareOptions() {
        assertEquals(Flow998_SocialShareOptions(null, null, "https://x.test"), Flow998_SocialShareOptions.parse("""{"url":"https://x.test"}"""))
        assertEquals(Flow998_SocialShareOptions("T", "hi", null), Flow998_SocialShareOptions.parse("""{"title":"T","text":"hi"}"""))
        // An empty text with no url is refused.
        assertNull(Flow998_SocialShareOptions.parse("""{"title":"T","text":""}"""))
        assertNull(Flow998_SocialShareOptions.parse("{bad"))
        // A null input is accepted and gives null.
        assertNull(Flow998_SocialShareOptions.parse(null))
    }

    @Test
    fun lbQueryInitOptions() {
        assertEquals(Flow998_LbQueryInitOptions(20, numOfBeforeUser = 3), Flow998_LbQueryInitOptions.parse("""{"size":20,"type":"global","numOfBeforeUser":3}"""))
        // Without numOfBeforeUser the field defaults to -1.
        assertEquals(-1, Flow998_LbQueryInitOptions.parse("""{"size":20,"type":"global"}""")?.numOfBeforeUser)
        // Only the type global is accepted; a missing or other type, a size of 0 or a missing size
        // gives null.
        assertNull(Flow998_LbQueryInitOptions.parse("""{"size":20}"""))
        assertNull(Flow998_LbQueryInitOptions.parse("""{"size":20,"type":"friends"}"""))
        assertNull(Flow998_LbQueryInitOptions.parse("""{"size":0,"type":"global"}"""))
        assertNull(Flow998_LbQueryInitOptions.parse("""{"type":"global"}"""))
        assertNull(Flow998_LbQueryInitOptions.parse("size=20"))
    }

    @Test
    fun lbUserUpdateOptions() {
        val o = Flow998_LbUserUpdateOptions.parse("""{"name":"Ann","photo":"","country":"FR"}""")!!
        // An empty photo counts as not set, the same as the missing name in the next line.
        assertEquals(listOf(true, false, true), listOf(o.hasName(), o.hasPhoto(), o.hasCountry()))
        assertFalse(Flow998_LbUserUpdateOptions.parse("{}")!!.hasName())
        assertNull(Flow998_LbUserUpdateOptions.parse("Ann"))
    }

    @Test
    fun initOptions() {
        assertEquals("1.2", Flow998_InitOptions.parse("""{"appv":"1.2"}""")?.appv)
        // A missing appv parses to an empty string rather than failing.
        assertEquals("", Flow998_InitOptions.parse("{}")?.appv)
        assertNull(Flow998_InitOptions.parse("appv"))
    }
}
