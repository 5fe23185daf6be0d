package com.ralnotra.sdk.common.executor

import com.ralnotra.sdk.common.ErrorReporter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.time.Duration

/**
 * Where the SDK's work runs: the main thread (callbacks, UI, the event bus), a shared background
 * pool (runAsync) and named background queues (get).
 */
object TaskExecutor {
    private val main get() = ExecutorHolder.instance()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "flow998-async").also { it.isDaemon = true } }
    private val queues = ConcurrentHashMap<String, WorkQueue>()

    /** Runs [task] at once on the main thread, or posts it there from another thread. */
    fun execute(task: () -> Unit) = main.execute(task)

    /** Posts [task] to the main thread, behind what is already queued there. */
    fun post(task: () -> Unit) = main.enqueue(task)

    /** Runs [task] on the main thread after [delay]. */
    fun schedule(delay: Duration, task: () -> Unit) = main.schedule(delay, task)

    /** Runs [task] off the main thread. */
    fun runAsync(task: () -> Unit) {
        pool.execute {
            try {
                task()
            } catch (t: Throwable) {
                ErrorReporter.report(t)
            }
        }
    }

    /** The background queue named [name], made on first use. */
    fun get(name: String): WorkQueue = queues.getOrPut(name) { BackgroundQueue(name) }
}
