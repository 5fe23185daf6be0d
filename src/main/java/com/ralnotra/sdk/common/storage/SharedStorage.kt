package com.ralnotra.sdk.common.storage

import java.io.File
import java.util.Properties

/**
 * Key/value data written as a file named [tag] into every directory of [pathList], so a copy
 * survives where one location is lost; a read takes the first copy that holds the key.
 */
class SharedStorage(private val tag: String, private val pathList: List<String>) {
    private fun load(dir: String) = Properties().apply {
        File(dir, tag).takeIf { it.isFile }?.inputStream()?.use { load(it) }
    }

    @Synchronized
    fun getString(key: String): String? = pathList.firstNotNullOfOrNull { load(it).getProperty(key) }

    /** Writes [value] to every copy; null removes the key. */
    @Synchronized
    fun putString(key: String, value: String?) = pathList.forEach { dir ->
        val props = load(dir)
        if (value == null) props.remove(key) else props.setProperty(key, value)
        File(dir).mkdirs()
        File(dir, tag).outputStream().use { props.store(it, null) }
    }
}
