/*
 * Immutable product record with amounts kept as strings and an untyped platform payload.
 */
package com.ralnotra.sdk.business.charge

data class PlatformProduct(
    val id: String,
    val name: String,
    val money: String,
    val num: String,
    val currency: String,
    val platformData: Any?
)
