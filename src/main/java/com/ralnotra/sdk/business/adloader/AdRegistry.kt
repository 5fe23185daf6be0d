package com.ralnotra.sdk.business.adloader

import java.util.concurrent.CopyOnWriteArrayList

/** The ad slots of the networks in use; every ad module picks its platforms from them. */
internal object AdRegistry {
    private val registered = CopyOnWriteArrayList<AdSlot>()

    val slots: List<AdSlot>
        get() = registered

    fun register(slot: AdSlot) {
        registered.addIfAbsent(slot)
    }
}
