/*
 * Wires interstitial events into the ad controller: the preload event runs callPreload only after
 * the init event has been handled, the show event runs onShow, and the platforms it works with are
 * the primary loader of each registered slot.
 */
package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerSpec
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.event.SimpleEventHandler

class AdLoader : AdController("3", LifecycleEvent.AdInterPreload.ordinal, LifecycleEvent.AdInterShow.ordinal),
    EventListener {

    /**
     * The dependsOn link on the preload handler keeps a preload from running before init.
     */
    override fun buildEventHandlers(): List<EventHandler<*, *>> {
        return listOf(
            EventHandlerSpec(LifecycleEvent.AdInterPreload.ordinal, ::callPreload)
                .dependsOn(LifecycleEvent.Init.ordinal),
            SimpleEventHandler(LifecycleEvent.AdInterShow.ordinal, ::onShow),
        )
    }

    override fun subscribedEvents(): List<EventDescriptor<*>> =
        emptyList()

    override fun registerHandlers(queue: EventRegistry) {
    }

    override fun getPlatforms(): List<Platform> {
        return AdRegistry.slots.mapNotNull { it.getLoader() }
    }
}
