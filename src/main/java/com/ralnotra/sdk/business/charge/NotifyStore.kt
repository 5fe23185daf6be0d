package com.ralnotra.sdk.business.charge

/** Finished orders whose notify the server has (status 1) or has not yet (status 0) confirmed. */
interface NotifyStore {
    fun insertRecord(orderSn: String, fn: (Boolean) -> Unit)
    fun exists(orderSn: String, fn: (Boolean) -> Unit)
    fun loadUnsent(fn: (List<String>?) -> Unit)
    fun markSent(orderSn: String, fn: (Boolean) -> Unit)
}
