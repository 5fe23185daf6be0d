package com.ralnotra.sdk.common.executor

import com.ralnotra.sdk.common.ErrorReporter
import kotlin.time.Duration

/**
 * Runs [fn] on [queue] until it has nothing left to do. [fn] returns 1 when done, another status
 * to be run again after [interval], or null when it went on asynchronously and will call [finish].
 */
open class RetryTimer(
    private val interval: Duration,
    private val queue: WorkQueue,
    private val fn: () -> Int?,
) {
    private var running = false
    private var again = false
    private var waiting = false
    private var ticket = 0

    /** Runs [fn] now unless a run is on; [restart] also replaces a waiting delayed run, or repeats a running one. */
    fun trigger(restart: Boolean = false) = queue.execute {
        if (running) {
            again = again || restart
        } else if (!waiting || restart) {
            run()
        }
    }

    /** Ends the current run: status 1 stops, any other runs [fn] again after the interval. */
    fun finish(status: Int) = queue.execute {
        running = false
        if (again) {
            again = false
            run()
        } else if (status != 1) {
            val mine = ++ticket
            waiting = true
            queue.schedule(interval) {
                if (mine == ticket && !running) run()
            }
        }
    }

    private fun run() {
        ticket++
        waiting = false
        running = true
        val status = try {
            fn()
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            2
        }
        if (status != null) finish(status)
    }
}

/** The retry timer as ChargeHandler drives it. */
class RetryExecutor(interval: Duration, queue: WorkQueue, fn: () -> Int?) : RetryTimer(interval, queue, fn) {
    fun scheduleRetry(status: Int) = finish(status)
    fun restart(now: Boolean) = trigger(now)
}
