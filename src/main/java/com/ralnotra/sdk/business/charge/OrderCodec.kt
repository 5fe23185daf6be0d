package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.logger.AppLogger
import java.util.Locale

internal object OrderCodec {

    /** Build a 36-char formatted order id from an order sn. */
    fun formatOrderSn(orderSn: String): String = buildString(36) {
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
                val code = codeStr.toIntOrNull(8) ?: return ""
                append(code.toChar())
            }
        }
    }

    /** Decode a bonus code into its 4 parts. */
    fun parseCode(code: String?): Array<String?> {
        val parts = arrayOfNulls<String>(4)
        if (code == null) return parts
        val w = code.uppercase(Locale.ROOT)
        if (!Regex("").containsMatchIn(w)) {
            return parts
        }
        if (Regex("").containsMatchIn(w)) {
            return parts
        }
        if ((w[0] == 'F' || w[0] == 'E') && w[1] == 'F') {
            val s = StringBuilder()
            val s2 = StringBuilder()
            val s3 = StringBuilder()
            var mode = 0
            // Modes 0-1 skip the two marker characters, 2 reads the number,
            // 3 the octal currency and 4 the octal region up to the '9' padding.
            for (c in w) {
                when (mode) {
                    0, 1 -> mode++
                    else -> {
                        if (c == '-') continue
                        when (mode) {
                            2 -> when (c) {
                                'A' -> s.append('.')
                                'F' -> mode = 3
                                else -> s.append(c)
                            }
                            3 -> if (c == 'F') mode = 4 else s2.append(c)
                            else -> {
                                if (c == '9') break
                                s3.append(c)
                            }
                        }
                    }
                }
            }
            parts[1] = s.toString()
            parts[2] = decodeOctal(s2.toString())
            parts[3] = decodeOctal(s3.toString())
            return parts
        }
        // ordinary mode
        val c0 = w.substring(0, 2).toInt(16).toChar()
        val c1 = w.substring(2, 4).toInt(16).toChar()
        val s1 = w.substring(4, 8)
        val s2 = w.substring(9, 13)
        val s3 = w.substring(14, 18)
        val s4 = w.substring(19, 23)
        val s5 = w.substring(24)
        parts[0] = c0.toString() + c1.toString() + s1 + s2 + s3 + s4 + s5.trimEnd(*charArrayOf())
        return parts
    }

    /** Encode a bonus code from a number, currency and region. */
    fun encodeBonusCode(num: String, currency: String, region: String): String {
        val builder = StringBuilder(36)
        var cur = 0
        // Appends a character ('.' written as 'A') and inserts dashes at fixed positions.
        fun player(ch: Char) {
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
        builder.append("FF")
        cur = 2
        if (num.length <= 13) {
            for (ch in num) player(ch)
        } else {
            val list = num.split(*charArrayOf(), limit = 2)
            var w = list[0]
            if (list.size == 2 && w.length <= 13) {
                if (w.length < 12) {
                    w = w + "." + list[1].substring(0, 12 - w.length)
                }
                for (ch in w) player(ch)
            }
        }
        player('F')
        for (ch in currency) {
            val target = ch.code.toString(8).uppercase(Locale.ROOT).padStart(3, '0')
            for (ch2 in target) player(ch2)
        }
        player('F')
        for (ch in region) {
            val target = ch.code.toString(8).uppercase(Locale.ROOT).padStart(3, '0')
            for (ch2 in target) player(ch2)
        }
        val dash = 30 - num.length - 1 - currency.length * 3 - 1 - region.length * 3
        if (dash > 0) {
            for (ch in "9".repeat(dash)) player(ch)
        }
        return builder.toString().also {
            AppLogger.info { "$num,$currency,$region -> $it" }
        }
    }
}
