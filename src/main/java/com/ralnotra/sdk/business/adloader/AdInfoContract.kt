package com.ralnotra.sdk.business.adloader

/** The facts about an ad that a report names: its network, its type and the currency of its price. */
interface AdInfoContract {
    val adName: String
    val adType: String
    val currency: String
}
