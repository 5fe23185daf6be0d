package com.ralnotra.sdk.example

import android.os.Looper
import backend.BackendServer
import com.ralnotra.sdk.Flow998_UnityCallback
import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.business.init.InitSettings
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Method
import java.time.Duration
import java.lang.reflect.Modifier

/**
 * Does Unity's part: a game activity, then one plugin call per stdin line (`name arg …`, a JSON
 * argument runs to the end of the line), each result printed as `name ret msg data`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleSession {
    private val backend = BackendServer()
    /** Last time a callback, a UnitySendMessage or a server request was seen. */
    private var lastActivity = 0L
    private var answered = 0

    @Test
    fun session() {
        System.setProperty(InitSettings.SERVER_PROPERTY, backend.start())
        println("backend stand-in at ${backend.url()}")
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        settle(false)
        println("commands: a Flow998_UnityPlugin method and its arguments, e.g. init {}, login, getUser; quit ends")
        for (line in generateSequence { readLine() }) {
            val text = line.trim()
            if (text.isEmpty()) continue
            if (text == "quit" || text == "exit") break
            try {
                run(text)
            } catch (e: Throwable) {
                println("error: ${e.cause ?: e}")
            }
        }
        game.pause().stop().destroy()
        backend.stop()
    }

    private fun run(line: String) {
        val name = line.substringBefore(' ')
        val args = words(line.substringAfter(' ', ""))
        val method = Flow998_UnityPlugin::class.java.methods
            .filter { it.name == name && Modifier.isStatic(it.modifiers) }
            .filter { m -> m.parameterTypes.count { it != Flow998_UnityCallback::class.java } == args.size }
            .maxByOrNull { it.parameterCount }
            ?: return println("no plugin call $name with ${args.size} argument(s)")
        var next = 0
        val values = method.parameterTypes.mapIndexed { i, type ->
            when (type) {
                Flow998_UnityCallback::class.java -> callback(if (i == 0 || method.parameterTypes[i - 1] != type) name else "charge")
                Int::class.javaPrimitiveType -> args[next++].toInt()
                else -> args[next++]
            }
        }
        val result = method.invoke(null, *values.toTypedArray())
        if (method.returnType != Void.TYPE) println("$name $result")
        settle(method.parameterTypes.contains(Flow998_UnityCallback::class.java))
    }

    /** Space-separated words; one starting with `{` or `[` takes the rest of the line. */
    private fun words(s: String): List<String> {
        val out = ArrayList<String>()
        var rest = s.trim()
        while (rest.isNotEmpty()) {
            if (rest[0] == '{' || rest[0] == '[') {
                out.add(rest)
                break
            }
            out.add(rest.substringBefore(' '))
            rest = rest.substringAfter(' ', "").trim()
        }
        return out
    }

    private fun callback(label: String) = object : Flow998_UnityCallback {
        override fun onFinish(ret: Int, msg: String, data: String) {
            println("$label $ret $msg $data")
            answered++
            lastActivity = System.currentTimeMillis()
        }
    }

    /**
     * Runs the main looper until the call has settled: a call with a callback once it was answered
     * and nothing happened for a moment, any other call once quiet for a little longer (both capped).
     */
    private fun settle(hasCallback: Boolean) {
        val start = System.currentTimeMillis()
        val before = answered
        lastActivity = start
        var seen = UnityPlayer.messages.size + backend.requests.size
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val now = System.currentTimeMillis()
            val count = UnityPlayer.messages.size + backend.requests.size
            if (count != seen) {
                seen = count
                lastActivity = now
            }
            val done = if (hasCallback && answered == before) now - start > 30_000 else now - lastActivity > if (hasCallback) 300 else 1_500
            if (done) return
            Thread.sleep(20)
        }
    }
}
