package com.ralnotra.sdk.common.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Waits that double after each failed attempt, from 2 s up to 2 min. */
class RetryBackoff {
    var attempts = 0

    fun nextDelay(): Duration {
        attempts++
        return (2L shl minOf(attempts - 1, 6)).coerceAtMost(120L).seconds
    }
}
