/*
 * Each of the three functions returns its argument unchanged.
 */
package com.ralnotra.sdk.business.charge

internal object Identity {
    fun passString(p: String): String = p
    fun passList(list: List<String>): List<String> = list
    fun passThrough(p: String): String = p
}
