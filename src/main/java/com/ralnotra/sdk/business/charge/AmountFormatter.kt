package com.ralnotra.sdk.business.charge

import java.math.BigDecimal

internal object AmountFormatter {

    /**
     * Convert a micro-unit amount to a 2-decimal display string.
     * @param amount raw amount (long)
     * @param divisor scale divisor (e.g. 1_000_000)
     * @return formatted amount string (HALF_UP, 2 decimals)
     */
    fun formatAmount(amount: Long, divisor: Int = 1_000_000): String {
        val div = BigDecimal(amount.toDouble() / divisor)
        return div.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }
}
