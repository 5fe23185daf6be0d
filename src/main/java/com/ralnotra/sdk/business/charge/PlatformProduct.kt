/*
 * Immutable product record with amounts kept as strings and an untyped platform payload.
 */
package com.ralnotra.sdk.business.charge

data class PlatformProduct(
    val id: String,
    val name: String,
    val introductoryPrice: String,
    val price: String,
    val currency: String,
    val raw: Any?
)
