package com.ralnotra.sdk.common.executor

import android.os.Handler
import android.os.Looper
import com.ralnotra.sdk.common.ErrorReporter
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** Runs tasks one at a time, in order, on one thread: the main thread or a background one. */
abstract class WorkQueue {
    protected abstract fun isCurrent(): Boolean
    protected abstract fun submit(delayMs: Long, task: Runnable)

    /** Runs [task] at once when already on this queue's thread, else behind the queued work. */
    fun execute(task: () -> Unit) {
        if (isCurrent()) guarded(task) else enqueue(task)
    }

    /** Runs [task] after the work already queued, even when called from the queue itself. */
    fun enqueue(task: () -> Unit) = submit(0) { guarded(task) }

    fun schedule(delay: Duration, task: () -> Unit) = submit(delay.inWholeMilliseconds) { guarded(task) }

    private fun guarded(task: () -> Unit) = try {
        task()
    } catch (t: Throwable) {
        ErrorReporter.report(t)
    }
}

/** The main thread's queue, through its Looper. */
internal class MainQueue : WorkQueue() {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    override fun isCurrent() = Looper.myLooper() == Looper.getMainLooper()
    override fun submit(delayMs: Long, task: Runnable) {
        handler.postDelayed(task, delayMs)
    }
}

/** A queue on its own background thread named after [name]. */
internal class BackgroundQueue(name: String) : WorkQueue() {
    @Volatile
    private var thread: Thread? = null
    private val executor = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "flow998-$name").also {
            it.isDaemon = true
            thread = it
        }
    }

    override fun isCurrent() = Thread.currentThread() === thread
    override fun submit(delayMs: Long, task: Runnable) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS)
    }
}
