package com.ralnotra.sdk.business.adloader

import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.logger.ClassLogger
import com.ralnotra.sdk.common.util.Clock

/**
 * Banner ads: init loads a banner on every slot's banner platform, show puts the best-priced loaded
 * banner at the top or bottom and loads the next one, hide takes the shown banner down.
 */
class AdModule : EventListener {
    enum class Position { Top, Bottom }

    private val logger = ClassLogger(AdModule::class)
    private var shown: Pair<AdPad, Position>? = null

    override fun getEventHandlers(): List<EventHandler<*, *>> = listOf(
        EventHandler<Any?, Any?>(LifecycleEvent.AdBannerInit.ordinal, { id, _, _ -> init(id) })
            .dependsOn(LifecycleEvent.Init.ordinal),
        // payload: the scene name and whether the banner goes at the bottom
        EventHandler<Pair<String, Boolean>, Any?>(LifecycleEvent.AdBannerShow.ordinal, { _, p, _ -> show(p.first, p.second) })
            .dependsOn(LifecycleEvent.AdBannerInit.ordinal),
        EventHandler<Any?, Any?>(LifecycleEvent.AdBannerHide.ordinal, { _, _, _ -> hide() }),
    )

    override fun getPendingEvents(): List<EventDescriptor<*>> = emptyList()

    override fun setupQueue(bus: EventRegistry) {}

    private fun init(id: Int) {
        val now = Clock.now()
        AdRegistry.slots.forEach { it.bannerPlatform().loadBanner(now) }
        EventBus.post(id, 1, AdStatus.Success.ordinal)
    }

    private fun show(pname: String, atBottom: Boolean) {
        val now = Clock.now()
        val platforms = AdRegistry.slots.map { it.bannerPlatform() }
        val expired = mutableListOf<AdPad>()
        platforms.forEach { it.collectExpiredPad(now, expired) }
        // An expired banner is dropped so that loadBanner fetches a fresh one.
        expired.forEach { it.platform.setCurrentPad(null) }
        val pads = platforms.mapNotNull { it.getCurrentPad() }.filter { it.isReady(now) }
            .sortedByDescending { it.getEcpm() }
        val best = pads.firstOrNull()
        if (best == null) {
            logger.warn { "bannerShow,no banner,$pname" }
            platforms.forEach { it.loadBanner(now) }
            return
        }
        // As for full-screen ads: the winner learns the runner-up's price, the others the winner's.
        pads.forEachIndexed { i, pad ->
            if (i == 0) { if (pads.size > 1) pad.setSecondName(pads[1].getEcpm(), pads[1].getNetworkName()) }
            else pad.setFirstName(best.getEcpm(), best.getNetworkName())
        }
        hide()
        val position = if (atBottom) Position.Bottom else Position.Top
        logger.log { "bannerShow,${best.platform},ecpm=${best.getEcpm()},$position" }
        best.platform.show(best, position)
        shown = best to position
        Analytics.track(
            "view", AdUnit(BANNER), best.getPlatformName(), best.unionName(),
            mapOf("pname" to pname, "rcode" to best.getPlacement(), "ecpm" to best.getEcpm()),
        )
        best.platform.loadBanner(now)
    }

    private fun hide() {
        val (pad, position) = shown ?: return
        shown = null
        pad.platform.hidePad(pad, position)
    }

    private companion object {
        const val BANNER = "2"
    }
}
