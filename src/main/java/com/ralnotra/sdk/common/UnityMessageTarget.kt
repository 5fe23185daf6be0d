package com.ralnotra.sdk.common

import java.util.Locale

/** What the Unity side is addressed by: its receiving game object and the ad and locale defaults. */
object UnityMessageTarget {
    /** The game object of the SDK's Unity part that gets UnitySendMessage calls. */
    fun gameObjectName(): String = "Flow998_SDK"

    /** The name of an ad platform or slot that sets none of its own. */
    const val defaultName = "default"

    fun defaultAdId(): String = defaultName

    /** German devices get prices and product texts in German. */
    val useGermanLocale: Boolean get() = Locale.getDefault().language == "de"
}
