package com.ralnotra.sdk.business.adloader

/** What an ad request carries through loading, showing and the reports: its type and its id. */
interface AdPayload {
    val adType: String
    val id: String
}
