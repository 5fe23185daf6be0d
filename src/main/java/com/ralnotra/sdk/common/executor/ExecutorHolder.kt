package com.ralnotra.sdk.common.executor

/** Holds the main thread's queue, where the SDK's state that callbacks touch is kept. */
object ExecutorHolder {
    private val main: WorkQueue = MainQueue()

    fun instance(): WorkQueue = main
}
