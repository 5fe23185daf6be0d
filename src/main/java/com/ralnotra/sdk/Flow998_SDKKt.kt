/*
 * Starts SDK logging and event handling. A LogSink is added first so the closing info log and
 * later logs reach it. A fresh instance of each listed module is then collected,
 * SdkModules.modules() is appended, and all of them are registered with EventBus in a single call.
 */
@file:JvmName("Flow998_SDKKt")

package com.ralnotra.sdk

import com.ralnotra.sdk.business.adloader.AdConfig
import com.ralnotra.sdk.business.adloader.AdLoader
import com.ralnotra.sdk.business.adloader.AdModule
import com.ralnotra.sdk.business.adloader.RewardAdModule
import com.ralnotra.sdk.business.charge.ChargeManager
import com.ralnotra.sdk.business.init.InitModule
import com.ralnotra.sdk.business.login1.LoginManager
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.logger.LogSink

internal fun mainSDKInit(){
    AppLogger.addSink(LogSink())
    val listeners = ArrayList<EventListener>()
    listeners.add(InitModule())
    listeners.add(LoginManager.instance.module())
    listeners.add(ChargeManager())
    listeners.add(AdModule())
    listeners.add(RewardAdModule())
    listeners.add(AdLoader())
    listeners.add(AdConfig())
    // Extra modules come after the built-in ones in the registration list.
    listeners.addAll(SdkModules.modules())
    EventBus.register(*listeners.toTypedArray())
    AppLogger.info { "Flow998SDK initialized" }
}
