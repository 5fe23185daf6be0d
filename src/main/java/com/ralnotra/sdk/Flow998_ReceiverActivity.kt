/*
 * Routes incoming intents by their URI host. The host "main" passes the URI to LaunchHandler and
 * may also start the app's launcher activity. Any other host is looked up in host2ActivityClass,
 * which startInternalActivity fills with unique "internal_N" keys. An InternalActivity class is
 * created in place and this activity stays open as the current activity until its finish callback
 * runs. Any other class is started with the same URI.
 */
package com.ralnotra.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.ralnotra.sdk.business.init.InitState
import com.ralnotra.sdk.business.init.LaunchHandler
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import kotlinx.atomicfu.atomic

class Flow998_ReceiverActivity : Activity() {
    companion object {
        @JvmStatic
        internal val host2ActivityClass = mutableMapOf<String, Class<*>>()
        private val internalActivityCounter = atomic(0)
        @JvmStatic
        fun startInternalActivity(clazz: Class<out InternalActivity>) {
            // The atomic counter gives each launch its own host, so the third call registers
            // "internal_3" and concurrent launches never share a key.
            val host = "internal_" + internalActivityCounter.incrementAndGet()
            host2ActivityClass[host] = clazz
            // Needs ActivityHolder.currentActivity to be set; the !! throws otherwise.
            val intent = Intent(ActivityHolder.currentActivity!!, Flow998_ReceiverActivity::class.java)
            intent.data = Uri.parse("InternalActivity://$host")
            ActivityHolder.currentActivity!!.startActivity(intent)
        }
    }

    abstract class InternalActivity{
        abstract fun onCreate(finish: () -> Unit)
    }

    private var internalActivity: InternalActivity? = null
    private var previousActivity: Activity? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the SDK only while this instance hosts an internal activity.
        if(internalActivity != null){
            Flow998_SDKAndroid.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val host = intent.getData()?.host
        AppLogger.debug {  "ReceiverActivity::onCreate host=$host" }
        try {
            if (host == "main") {
                LaunchHandler.handle(intent.data)
                // The launcher intent is started only when the init state value is at most 1.
                if(InitState.instance.state().value <= 1){
                    startActivity(packageManager.getLaunchIntentForPackage(packageName))
                }
            } else {
                val activityClass = host2ActivityClass[host] ?: throw Exception("host invalid=$host")
                if(InternalActivity::class.java.isAssignableFrom(activityClass)){
                    AppLogger.debug { "ReceiverActivity::InternalActivity - $activityClass" }
                    // The host is removed before the class is instantiated, so each registered
                    // host opens at most once.
                    host2ActivityClass.remove(host)
                    // This needs a no-argument constructor; a failure is caught and reported
                    // below.
                    internalActivity = activityClass.getDeclaredConstructor().newInstance() as InternalActivity
                    previousActivity = ActivityHolder.currentActivity
                    ActivityHolder.currentActivity = this
                    // The early return skips the finish() at the end. The callback closes this
                    // activity and restores the activity that was current before.
                    internalActivity!!.onCreate {
                        finish()
                        ActivityHolder.currentActivity = previousActivity
                    }
                    return
                }

                val intent = Intent(this, activityClass)
                intent.data = getIntent().getData()
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }catch (t: Throwable){
            ErrorReporter.report(ErrorFormatter.format(t, "ReceiverActivity_error"))
        }
        // Reached after "main", after forwarding to another class, and after errors, so this
        // activity closes right after routing.
        finish()
    }
}
