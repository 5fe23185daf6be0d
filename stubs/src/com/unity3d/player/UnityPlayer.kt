// Stand-in for Unity's UnityPlayer (the game engine, not served here): UnitySendMessage is
// recorded in [messages] for the example host and tests, and printed.
package com.unity3d.player

import java.util.concurrent.CopyOnWriteArrayList

object UnityPlayer {

    /** One UnitySendMessage call: target game object, method name, message. */
    data class Message(val obj: String, val method: String, val msg: String)

    /** Every message sent, oldest first; the host or a test may read and clear it. */
    @JvmField
    val messages: MutableList<Message> = CopyOnWriteArrayList()

    @JvmStatic
    fun UnitySendMessage(obj: String, method: String, msg: String) {
        messages.add(Message(obj, method, msg))
        println("UnitySendMessage $obj.$method($msg)")
    }
}
