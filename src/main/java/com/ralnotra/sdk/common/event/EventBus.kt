/*
 * The event bus the modules and Flow998_SDK talk through. Events are ints: LifecycleEvent ordinals,
 * and ids handed out by register for one-off callbacks. A module (EventListener) declares one
 * EventHandler per event; a call on an event runs that handler once the events it depends on have
 * been reached, and a result (code, status ordinal, data) posted on the event reaches every caller
 * still waiting on it. An event is reached by a data post, a success result or markHandled.
 * Everything is delivered on the main thread; posts from other threads are handed over to it.
 */
package com.ralnotra.sdk.common.event

import android.os.Handler
import android.os.Looper
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.AppLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A call on an event: its payload and the caller's result callback, as handed to hooks. */
class CallMessage<T, R>(val event: Int, private val payload: T, val callback: ((Int, String, R) -> Unit)?) {
    fun payload(): T = payload
}

/** A result posted on an event: code 1 for success, the status ordinal and its data. */
class CallbackMessage(val event: Int, val code: Int, val status: Int, val data: Any?)

/** Runs around each call of a handler: (call, null) when it starts, (null, result) when it ends. */
typealias EventHook = (CallMessage<*, *>?, CallbackMessage?) -> Unit

class EventHandlerContext(val registry: EventRegistry)

/**
 * Handles calls of [event] with payload T. [mode] 0 lets a call that comes while an earlier one is
 * still waiting for its result join that result instead of running the handler again.
 */
class EventHandler<T, R>(
    val event: Int,
    private val fn: (Int, T, EventHandlerContext) -> Unit,
    val hook: EventHook? = null,
    val mode: Int = 1,
) {
    var dependencies = IntArray(0)
        private set

    /** The handler runs only once all of [events] have been reached. */
    fun dependsOn(vararg events: Int): EventHandler<T, R> {
        dependencies = events
        return this
    }

    @Suppress("UNCHECKED_CAST")
    internal fun invoke(payload: Any?, context: EventHandlerContext) = fn(event, payload as T, context)
}

/** Observes the data posted on [event]. */
class EventDescriptor<T>(val event: Int, private val fn: (Int, T?, EventHandlerContext) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    internal fun invoke(data: Any?, context: EventHandlerContext) = fn(event, data as T?, context)
}

/** A module: its handlers, the events it observes, and any listeners it registers along. */
interface EventListener {
    fun getEventHandlers(): List<EventHandler<*, *>>
    fun getPendingEvents(): List<EventDescriptor<*>>
    fun setupQueue(bus: EventRegistry)
}

open class EventRegistry {
    private class Call(val event: Int, val payload: Any?, val callback: ((Int, String, Any?) -> Unit)?)
    private class Callback(var left: Int, val fn: (Int, Any?, EventHandlerContext) -> Unit)

    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val ids = AtomicInteger(FIRST_ID)
    private val context = EventHandlerContext(this)
    private val handlers = HashMap<Int, EventHandler<*, *>>()
    private val descriptors = HashMap<Int, MutableList<EventDescriptor<*>>>()
    private val reached = HashSet<Int>()
    private val stickyData = HashMap<Int, Any?>()
    private val waiting = ArrayList<Call>()
    private val pending = HashMap<Int, MutableList<(Int, String, Any?) -> Unit>>()
    private val running = HashSet<Int>()
    private val observers = HashMap<Int, MutableList<(Int, String, Any?) -> Unit>>()
    private val waiters = HashMap<Int, MutableList<(Boolean) -> Unit>>()
    private val callbacks = ConcurrentHashMap<Int, Callback>()

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /** Registers modules: their own setup first, then their handlers, which may run queued calls. */
    fun register(vararg listeners: EventListener) = onMain {
        listeners.forEach { listener ->
            listener.setupQueue(this)
            listener.getPendingEvents().forEach { descriptors.getOrPut(it.event) { ArrayList() }.add(it) }
            listener.getEventHandlers().forEach { addHandler(it) }
        }
        flush()
    }

    /** Registers one handler later in the run; [name] only tells it apart in the log. */
    fun register(name: String, handler: EventHandler<*, *>) = onMain {
        AppLogger.debug { "register $name" }
        addHandler(handler)
        flush()
    }

    private fun addHandler(handler: EventHandler<*, *>) {
        handlers[handler.event] = handler
        // A sticky post made before the handler existed reaches it now.
        if (stickyData.containsKey(handler.event)) waiting.add(Call(handler.event, stickyData[handler.event], null))
    }

    /**
     * Registers a callback and returns its id. It is called for each post on the id with the id
     * itself, and for the [count]th post with -1, after which the id is gone.
     */
    fun <T> register(count: Int = 1, fn: (Int, T, EventHandlerContext) -> Unit): Int {
        val id = ids.incrementAndGet()
        @Suppress("UNCHECKED_CAST")
        callbacks[id] = Callback(count, fn as (Int, Any?, EventHandlerContext) -> Unit)
        return id
    }

    fun unregister(id: Int) {
        callbacks.remove(id)
    }

    /** Marks [events] as reached without a result, so handlers that wait on them can run. */
    fun markHandled(events: IntArray) = onMain {
        reached.addAll(events.toList())
        events.forEach { wake(it) }
        flush()
    }

    /** Forgets that [events] were reached, so handlers that wait on them wait again. */
    fun reset(vararg events: Int) = onMain {
        events.forEach {
            reached.remove(it)
            stickyData.remove(it)
        }
    }

    /**
     * Posts [data]: to the callback when [event] is a callback id, else as a call of the event's
     * handler with no caller waiting. The event is reached; a [sticky] post is also handed to a
     * handler registered later.
     */
    fun post(event: Int, data: Any? = null, sticky: Boolean = false) = onMain {
        val callback = callbacks[event]
        if (callback != null) {
            callback.left--
            if (callback.left <= 0) callbacks.remove(event)
            callback.fn(if (callback.left <= 0) -1 else event, data, context)
            return@onMain
        }
        // A callback id that is gone (answered or unregistered) takes no more posts.
        if (event > FIRST_ID) return@onMain
        if (sticky) stickyData[event] = data
        reached.add(event)
        if (handlers.containsKey(event)) dispatch(Call(event, data, null))
        descriptors[event]?.toList()?.forEach { it.invoke(data, context) }
        wake(event)
        flush()
    }

    /** Calls [event]'s handler with [payload]; [callback] gets the next result posted on the event. */
    fun <R> post(event: Int, payload: Any?, callback: (Int, String, R) -> Unit) = onMain {
        @Suppress("UNCHECKED_CAST")
        dispatch(Call(event, payload, callback as (Int, String, Any?) -> Unit))
    }

    /** Posts a result on [event]: to the callers waiting on it, its hook and its observers. */
    fun post(event: Int, code: Int, status: Int, data: Any? = null) = onMain {
        val message = CallbackMessage(event, code, status, data)
        val msg = ErrorReporter.resultNamer(status) ?: status.toString()
        handlers[event]?.hook?.invoke(null, message)
        running.remove(event)
        pending.remove(event)?.forEach { it(code, msg, data) }
        observers[event]?.toList()?.forEach { it(code, msg, data) }
        if (code == 1) {
            reached.add(event)
            wake(event)
            flush()
        }
    }

    /** Gets every result posted on [event] from now on. */
    fun observe(event: Int, fn: (Int, String, Any?) -> Unit) = onMain {
        observers.getOrPut(event) { ArrayList() }.add(fn)
    }

    /** Calls [fn] with true once [event] is reached, or with false after [seconds]. */
    fun waitFor(event: Int, seconds: Int, fn: (Boolean) -> Unit) = onMain {
        if (event in reached) {
            fn(true)
            return@onMain
        }
        var done = false
        val once: (Boolean) -> Unit = { if (!done) { done = true; fn(it) } }
        waiters.getOrPut(event) { ArrayList() }.add(once)
        main.postDelayed({ waiters[event]?.remove(once); once(false) }, seconds * 1000L)
    }

    private fun wake(event: Int) {
        waiters.remove(event)?.forEach { it(true) }
    }

    private fun dispatch(call: Call) {
        val handler = handlers[call.event]
        if (handler == null || !handler.dependencies.all { it in reached }) {
            waiting.add(call)
            return
        }
        val joins = handler.mode == 0 && call.event in running
        call.callback?.let { pending.getOrPut(call.event) { ArrayList() }.add(it) }
        if (joins) return
        if (call.callback != null) running.add(call.event)
        handler.hook?.invoke(CallMessage(call.event, call.payload, call.callback), null)
        try {
            handler.invoke(call.payload, context)
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
    }

    /** Runs the queued calls whose handler and prerequisites are there now, in their order. */
    private fun flush() {
        while (true) {
            val ready = waiting.firstOrNull { call ->
                handlers[call.event]?.dependencies?.all { it in reached } == true
            } ?: return
            waiting.remove(ready)
            dispatch(ready)
        }
    }
}

private const val FIRST_ID = 100000

/** The one bus of the SDK. */
object EventBus : EventRegistry()
