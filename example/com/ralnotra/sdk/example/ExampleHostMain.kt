package com.ralnotra.sdk.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Starts the example session under Robolectric, reading commands from stdin
 * (`mvn -B -q test-compile exec:java`). Exits by itself: Robolectric leaves a thread running.
 */
object ExampleHostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ExampleSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
