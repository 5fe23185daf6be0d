package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.business.charge.ChargeHandler.ChargeResult

/** A transaction the server has already settled, so its result is built here without a verify. */
interface ResultTransaction {
    fun verify(uid: String): ChargeResult
}
