/*
 * Converts between order sns, bonus codes and their 36-character dashed text forms. formatOrderSn
 * and the ordinary branch of parseCode mirror each other: the two leading characters become hex
 * pairs, and the rest is sliced around dashes at 8, 13, 18 and 23. encodeBonusCode writes an
 * FF-prefixed code that the marker branch of parseCode reads back, using decodeOctal for currency
 * and region.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.logger.AppLogger
import java.util.Locale

internal object OrderCodec {

    /** Build a 36-char formatted order id from an order sn. */
    fun formatOrderSn(orderSn: String): String = buildString(36) {
        // orderSn needs at least 18 characters or substring throws. A 30-character sn gives 24
        // characters plus the 12-character tail, 36 in total. E.g. a first char 'A' (code 65)
        // becomes "41".
        append(
            orderSn[0].code.toString(16).padStart(2, '0').uppercase(Locale.ROOT),
        )
        append(
            orderSn[1].code.toString(16).padStart(2, '0').uppercase(Locale.ROOT),
        )
        append(orderSn.substring(2, 6))
        append('-')
        append(orderSn.substring(6, 10))
        append('-')
        append(orderSn.substring(10, 14))
        append('-')
        append(orderSn.substring(14, 18))
        append('-')
        append(orderSn.substring(18))
        if (length < 36) {
            append("".repeat(36 - length))
        }
    }.also { out ->
        AppLogger.info { "$orderSn -> $out" }
    }

    /** Decode a concatenated octal-digit string into ASCII text. */
    fun decodeOctal(octal: String): String {
        if (octal.length % 3 != 0) return ""
        return buildString {
            for (i in octal.indices.filter { it % 3 == 0 }) {
                val codeStr = "" + octal[i] + octal[i + 1] + octal[i + 2]
                // Groups are octal, so "101" yields 65, 'A'. A group with a non-octal digit makes
                // the whole result empty, as does a length not divisible by three.
                val code = codeStr.toIntOrNull(8) ?: return ""
                append(code.toChar())
            }
        }
    }

    /** Decode a bonus code into its 4 parts. */
    fun parseCode(code: String?): Array<String?> {
        // Slot 0 is filled only in ordinary mode and slots 1 to 3 only in marker mode; a null code
        // returns all four slots null.
        val parts = arrayOfNulls<String>(4)
        if (code == null) return parts
        val upper = code.uppercase(Locale.ROOT)
        if (!Regex("").containsMatchIn(upper)) {
            return parts
        }
        if (Regex("").containsMatchIn(upper)) {
            return parts
        }
        if ((upper[0] == 'F' || upper[0] == 'E') && upper[1] == 'F') {
            val number = StringBuilder()
            val currency = StringBuilder()
            val region = StringBuilder()
            var mode = 0
            // Modes 0-1 skip the two marker characters, 2 reads the number,
            // 3 the octal currency and 4 the octal region up to the '9' padding.
            for (c in upper) {
                when (mode) {
                    0, 1 -> mode++
                    else -> {
                        if (c == '-') continue
                        when (mode) {
                            2 -> when (c) {
                                'A' -> number.append('.')
                                'F' -> mode = 3
                                else -> number.append(c)
                            }
                            // 'F' is not an octal digit, so it can only end the currency.
                            3 -> if (c == 'F') mode = 4 else currency.append(c)
                            else -> {
                                // Octal digits never include '9', so the first '9' marks where the
                                // padding starts.
                                if (c == '9') break
                                region.append(c)
                            }
                        }
                    }
                }
            }
            parts[1] = number.toString()
            parts[2] = decodeOctal(currency.toString())
            parts[3] = decodeOctal(region.toString())
            return parts
        }
        // ordinary mode
        val firstChar = upper.substring(0, 2).toInt(16).toChar()
        val secondChar = upper.substring(2, 4).toInt(16).toChar()
        val s1 = upper.substring(4, 8)
        val s2 = upper.substring(9, 13)
        val s3 = upper.substring(14, 18)
        val s4 = upper.substring(19, 23)
        val s5 = upper.substring(24)
        parts[0] = firstChar.toString() + secondChar.toString() + s1 + s2 + s3 + s4 + s5.trimEnd(*charArrayOf())
        return parts
    }

    /** Encode a bonus code from a number, currency and region. */
    fun encodeBonusCode(num: String, currency: String, region: String): String {
        val builder = StringBuilder(36)
        var cur = 0
        // Appends a character ('.' written as 'A') and inserts dashes at fixed positions.
        fun put(ch: Char) {
            val code = when (ch) {
                '.' -> 'A'
                else -> ch
            }
            builder.append(code)
            cur += 1
            if (cur == 8 || cur == 13 || cur == 18 || cur == 23) {
                builder.append('-')
                cur += 1
            }
        }
        // Trace for num "12.5" and currency "A": FF12A5 (cur 6), then 'F' (7), then octal 101,
        // whose first digit reaches cur 8, giving FF12A5F1-01.
        builder.append("FF")
        cur = 2
        if (num.length <= 13) {
            for (ch in num) put(ch)
        } else {
            val list = num.split(*charArrayOf(), limit = 2)
            var w = list[0]
            if (list.size == 2 && w.length <= 13) {
                if (w.length < 12) {
                    w = w + "." + list[1].substring(0, 12 - w.length)
                }
                for (ch in w) put(ch)
            }
        }
        put('F')
        for (ch in currency) {
            val target = ch.code.toString(8).uppercase(Locale.ROOT).padStart(3, '0')
            for (ch2 in target) put(ch2)
        }
        put('F')
        for (ch in region) {
            val target = ch.code.toString(8).uppercase(Locale.ROOT).padStart(3, '0')
            for (ch2 in target) put(ch2)
        }
        // With positive padding the content is 2 + 30 = 32 characters plus four dashes; e.g. num
        // length 4 with one-character currency and region gives 30 - 4 - 1 - 3 - 1 - 3 = 18 nines.
        val dash = 30 - num.length - 1 - currency.length * 3 - 1 - region.length * 3
        if (dash > 0) {
            for (ch in "9".repeat(dash)) put(ch)
        }
        return builder.toString().also {
            AppLogger.info { "$num,$currency,$region -> $it" }
        }
    }
}
