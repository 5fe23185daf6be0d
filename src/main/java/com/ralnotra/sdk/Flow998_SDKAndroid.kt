/*
 * Bridges host activity lifecycle calls onto EventBus posts. Loading the object runs
 * Flow998_SDK.initialize() before any bridged method. onActivityResult always posts to the general
 * result channel. When the request code is registered in ActivityRequestRegistry, it also posts to
 * that request's id and then drops the registration.
 */
package com.ralnotra.sdk

import android.app.Activity
import android.content.Intent
import com.ralnotra.sdk.business.ActivityRequestRegistry
import com.ralnotra.sdk.business.ActivityResult
import com.ralnotra.sdk.business.EventTypes
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConfig
import com.ralnotra.sdk.business.init.InitConfig
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.helper.dialog.ExitDialog

object  Flow998_SDKAndroid{

    init {
        Flow998_SDK.initialize()
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var result = ActivityResult(requestCode, resultCode, data)
        EventBus.post(EventTypes.activityResult(), result, true)
        // If request code 1001 is registered, the result is posted twice, once per channel. A
        // second result with 1001 then reaches only the general channel.
        var requestId = ActivityRequestRegistry.requests[requestCode]
        if(requestId != null){
            EventBus.post(requestId, result, true)
            ActivityRequestRegistry.requests.remove(requestCode)
        }
    }

    @JvmStatic
    fun onBackPressed(){
        // Back presses do nothing here unless the "return_exit" config value is exactly "1".
        if(InitConfig.instance.get("return_exit") == "1"){
            ExitDialog().show()
        }
    }

    @JvmStatic
    fun onCreate(activity: Activity){
        // Create, resume and stop are keyed by LifecycleEvent ordinals, while pause and destroy
        // use EventTypes ids.
        EventBus.post(LifecycleEvent.OnCreate.ordinal, activity, true)
        AppLogger.debug { "onCreate - AdmobEnable - "+ ActivityRequestRegistry.admobEnabled(activity) }
    }
    @JvmStatic
    fun onDestroy(){
        // The "destroy" analytics event is sent with an empty map before the destroy event is
        // posted.
        SdkConfig.analyticsSender().send("destroy", mapOf())
        EventBus.post(EventTypes.destroy(), null, true)
    }
    @JvmStatic
    fun onPause(activity: Activity){
        EventBus.post(EventTypes.pause(), activity, true)
    }
    @JvmStatic
    fun onResume(activity: Activity){
        EventBus.post(LifecycleEvent.OnResume.ordinal, activity, true)
    }
    @JvmStatic
    fun onStop(){
        EventBus.post(LifecycleEvent.OnStop.ordinal, null, true)
    }

}
