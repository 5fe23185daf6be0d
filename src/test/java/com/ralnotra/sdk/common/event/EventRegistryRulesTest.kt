/*
 * Uses EventRegistry directly. Handlers added through register record each payload in runs, and
 * calls made through post with a callback record each answer in answers. Together these show when
 * a handler runs and which answers reach a waiting call.
 */
package com.ralnotra.sdk.common.event

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bus's rules the modules rest on, on a fresh registry (the SDK is not started). */
@RunWith(RobolectricTestRunner::class)
class EventRegistryRulesTest {
    private val bus = EventRegistry()
    private val runs = ArrayList<Any?>()
    private val answers = ArrayList<String>()

    /**
     * A listener whose only content is its handlers; it has no pending events and does nothing on
     * queue setup.
     */
    private fun module(vararg handlers: EventHandler<*, *>) = object : EventListener {
        override fun getEventHandlers() = handlers.toList()
        override fun getPendingEvents() = emptyList<EventDescriptor<*>>()
        override fun setupQueue(bus: EventRegistry) {}
    }

    private fun handler(event: Int, mode: Int = 1) =
        EventHandler<Any?, Any?>(event, { _, p, _ -> runs.add(p) }, mode = mode)

    /**
     * Each answer is kept as "code,msg,data", so "1,7,r" is code 1, msg 7, data r.
     */
    private fun call(event: Int, payload: Any?) =
        bus.post(event, payload) { code: Int, msg: String, data: Any? -> answers.add("$code,$msg,$data") }

    @Test
    fun callWaitsForPrerequisitesThenGetsTheResult() {
        bus.register(module(handler(1).dependsOn(2, 3)))
        call(1, "a")
        // Posting 2 alone isn't enough: the handler waits until every event named in dependsOn has
        // been posted.
        bus.post(2, 1, 0)
        assertEquals(emptyList<Any?>(), runs)
        bus.post(3, "data")
        assertEquals(listOf<Any?>("a"), runs)
        bus.post(1, 1, 7, "r")
        // Only the first answer reaches the call; the later one for the same event is dropped.
        bus.post(1, 1, 7, "late")
        assertEquals(listOf("1,7,r"), answers)
    }

    @Test
    fun callbackIdGetsItsIdThenMinusOne() {
        val ids = ArrayList<Int>()
        val id = bus.register<String>(3) { i, data, _ -> ids.add(i); runs.add(data) }
        listOf("x", "y", "z", "gone").forEach { bus.post(id, it) }
        // A count of 3 gives three deliveries: x and y arrive with the id, z arrives with -1, and
        // "gone" is not delivered.
        assertEquals(listOf(id, id, -1), ids)
        assertEquals(listOf<Any?>("x", "y", "z"), runs)
    }

    @Test
    fun stickyDataReachesLaterHandler() {
        // Only the sticky post is kept for a handler registered later; event 6 is lost.
        bus.post(5, "kept", sticky = true)
        bus.post(6, "dropped")
        bus.register("late", handler(5))
        bus.register("late", handler(6))
        assertEquals(listOf<Any?>("kept"), runs)
    }

    @Test
    fun modeZeroJoinsTheWaitingCall() {
        bus.register(module(handler(8, mode = 0), handler(9)))
        call(8, "a")
        call(8, "b")
        call(9, "c")
        call(9, "d")
        // In mode 0, a second call to 8 while the first still waits doesn't run the handler. In
        // mode 1, each call to 9 runs it.
        assertEquals(listOf<Any?>("a", "c", "d"), runs)
        bus.post(8, 0, 2, "e")
        bus.post(9, 1, 3, "f")
        // One answer post reaches every call still waiting on that event, so each answer appears
        // twice.
        assertEquals(listOf("0,2,e", "0,2,e", "1,3,f", "1,3,f"), answers)
        call(8, "g")
        // After it is answered, a new call to the mode-0 event runs the handler again.
        assertEquals("g", runs.last())
    }
}
