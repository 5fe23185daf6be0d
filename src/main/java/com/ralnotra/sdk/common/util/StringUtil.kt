package com.ralnotra.sdk.common.util

import android.app.Activity
import android.os.Process
import com.ralnotra.sdk.common.ActivityHolder
import java.security.MessageDigest
import java.security.SecureRandom

private val random = SecureRandom()
private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** [length] random letters and digits, for nonces and OAuth states. */
fun randomString(length: Int): String = String(CharArray(length) { ALPHABET[random.nextInt(ALPHABET.length)] })

/** The SHA-256 of [text] as lower-case hex; it signs request states. */
fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Closes the game: its activities, then the process. */
fun exit() {
    ActivityHolder.currentActivity?.let(Activity::finishAffinity)
    Process.killProcess(Process.myPid())
}

object StringUtil {
    fun randomString(length: Int): String = com.ralnotra.sdk.common.util.randomString(length)

    /** Strings the code keeps hidden stay as written: this build decodes none of them. */
    fun decode(text: String): String = text
}
