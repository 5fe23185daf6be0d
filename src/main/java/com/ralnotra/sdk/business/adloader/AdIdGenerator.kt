package com.ralnotra.sdk.business.adloader

import java.util.UUID

/** Gives each ad request its own id, so a show's result and reports can be matched to it. */
internal object AdIdGenerator {
    fun next(): String = UUID.randomUUID().toString().replace("-", "")
}
