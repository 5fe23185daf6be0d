package com.ralnotra.sdk.common.util

import java.math.BigDecimal
import java.math.RoundingMode

object Decimals {
    /** [value] rounded half-up to [scale] decimal places. */
    fun round(value: Double, scale: Int): Double = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toDouble()
}
