/*
 * Runs this module's part of SDK startup: it starts push services, saves the app instance id once
 * it resolves, tags the push user, and applies the app's info to every ad slot. It also drives the
 * rating flow, which is either the Play in-app review or the Play Store page, chosen by remote
 * config. Every path of the rating flow ends by dispatching the same RequestView event. Activity
 * results reach FbEvents through a listener that the caller gets from createEventHandler and
 * registers. In onInitWithOptions this class's work runs before super; in onInit, super runs
 * first.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.Flow998_InitOptions
import com.ralnotra.sdk.business.ActivityResult
import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.AppInfo
import com.ralnotra.sdk.business.EventTypes
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.ListenerHandles
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.adloader.AdRegistry
import com.ralnotra.sdk.business.fb.FbEvents
import com.ralnotra.sdk.business.push.PushHelper
import com.ralnotra.sdk.business.push.PushManager
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.Clock
import com.ralnotra.sdk.helper.ResourceHelper
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.safedk.android.utils.Logger

class InitConfig(val manager: InitModule) : InitBase(

) {

    /**
     * Returns a new handler on each call, so registering it twice would handle each result twice.
     */
    fun createEventHandler(): EventListener {
        return ActivityResultHandler()
    }

    override fun onInitWithOptions(data: Flow998_InitOptions) {
        PushHelper.get().start()
        // The id arrives asynchronously; only a non-null id is saved and announced with FAIDReady.
        PushManager.get().subscribe {
            val task = it.getAppInstanceId()
            task.addOnSuccessListener { faid ->
                if (faid != null) {
                    SdkConstants.getUserInfo().saveFaid(faid)
                    EventBus.post(LifecycleEvent.FAIDReady.ordinal, null, true)
                }
            }
        }
        AppSetup().start()
        // Called last, after PushHelper and AppSetup have started.
        super.onInitWithOptions(data)
    }

    override fun onInit(arg: Any?) {
        super.onInit(arg)
        PushManager.get().start()
        PushManager.get().subscribe {
            it.setUserId(SdkConstants.getUserInfo().userId)
            it.setUserProperty("did", SdkConstants.getUserInfo().userId)
        }
        // Deferred to the executor; a current activity must exist when the task runs, or the `!!`
        // throws.
        TaskExecutor.post {
            val current = ActivityHolder.currentActivity!!
            val appInfo = ResourceHelper.getApplicationInfo(current)
            AdRegistry.slots.forEach {
                it.applyConfig(AdConfig.ApplicationInfoConfig(appInfo))
                // Every registered slot gets the same application-info config and priority 0.
                it.setPriority(0)
            }
        }
    }

    override fun onStop(arg: Any?) {}

    override fun runAfterInit(action: () -> Unit) {
        // When isSetupRunning() is true, action waits for a registry callback and runs only on
        // success, while failure calls Clock.stop(). Otherwise action runs at once.
        if (isSetupRunning()) {
            ListenerHandles.track(
                EventBus.register { _, success: Boolean, _ ->
                    if (success) {
                        action()
                    } else {
                        Clock.stop()
                    }
                }
            )
        } else {
            action()
        }
        // Runs in both branches, right after registration or the action, without waiting for a
        // deferred action.
        LaunchHandler.verifyNative()
    }

    override fun enableGoogleLogin() {
        // Only the exact string "1" sets the flag; any other value leaves it as it was and never
        // resets it to false.
        if ("1" == getRemoteConfigString("gg_web_login_enable")) {
            AppInfo.googleLoginEnabled = true
        }
    }

    /**
     * Shows the Google Play in-app review, or opens the Play Store page
     * when the remote config "review_shop" is "1".
     */
    fun requestReviewOrOpenStore() {
        val onlyShop = FirebaseRemoteConfig.getInstance().getString("review_shop").equals("1")
        // requestInAppReview always returns true, so with review_shop "0" no store page opens, and
        // with "1" the review is skipped and the store page opens.
        val inAppSuccess = if (onlyShop) false else requestInAppReview()
        // In-app review not used, redirect to Play Store
        if (!inAppSuccess) openPlayStore()
    }

    /**
     * Declares no queue setup and no pending events; its only effect is handling activity-result
     * events.
     */
    private class ActivityResultHandler : EventListener {

        override fun setupQueue(bus: EventRegistry) {}

        override fun getEventHandlers(): List<EventHandler<*, *>> {
            return listOf(
                EventHandler<ActivityResult, Unit>(
                    EventTypes.activityResult(),
                    ::onActivityResult
                ),
            )
        }

        override fun getPendingEvents(): List<EventDescriptor<*>> {
            return emptyList()
        }

        private fun onActivityResult(
            type: Int,
            result: ActivityResult,
            context: EventHandlerContext
        ) {
            AppLogger.log { "onActivityResult - $result" }
            // Each result is logged first and then passed unchanged to FbEvents.
            FbEvents.track(result)
        }

    }

    fun requestInAppReview(): Boolean {
        // Returns before the review flow finishes; the outcome is handled only through the
        // completion callbacks.
        val activity = ActivityHolder.currentActivity!!
        val reviewManager = ReviewManagerFactory.create(activity)
        val requestFlow = reviewManager.requestReviewFlow()
        requestFlow.addOnCompleteListener {
            onReviewFlowResult(reviewManager, it)
        }
        return true;
    }

    /**
     * Called by the callback from ReviewManager.requestReviewFlow()
     */
    private fun onReviewFlowResult(reviewManager: ReviewManager, task: Task<*>) {
        if (task.isSuccessful) {
            // The API request was successful, now launch the review dialog.
            val reviewInfo = task.result as ReviewInfo
            val currentActivity = ActivityHolder.currentActivity!!
            val launchFlow = reviewManager.launchReviewFlow(currentActivity, reviewInfo)
            launchFlow.addOnCompleteListener { onReviewLaunched(it) }
        } else {
            // There was an error during the request.
            ErrorReporter.report(task.exception!!)

            // Dispatches the same arguments as onReviewLaunched, so listeners cannot tell a failed
            // request from a shown review.
            EventBus.post(LifecycleEvent.RequestView.ordinal, 1, AdStatus.Success.ordinal)
        }
    }

    /**
     * Called after launching the review dialog.
     */
    private fun onReviewLaunched(task: Task<*>) {
        EventBus.post(LifecycleEvent.RequestView.ordinal, 1, AdStatus.Success.ordinal)
    }

    fun openPlayStore() {
        val appPackageName = ActivityHolder.currentActivity!!.packageName
        // Builds a Play Store details intent for this app's own package; FLAG_ACTIVITY_NEW_TASK
        // starts it as a separate task.
        val intent = Intent("android.intent.action.VIEW").apply {
            data = Uri.parse("https://play.google.com/store/apps/details?id=${appPackageName}")
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(ActivityHolder.currentActivity!!, intent)
        // Dispatched right after the activity is started, without waiting for the user to return.
        EventBus.post(LifecycleEvent.RequestView.ordinal, 1, AdStatus.Success.ordinal)
    }

    companion object {
        /** The settings, as Flow998_SDKAndroid and the ad slots read them. */
        val instance: InitSettings get() = InitSettings
        fun getString(key: String): String = InitSettings.getString(key)

        fun getRemoteConfigString(key: String): String {
            return FirebaseRemoteConfig.getInstance().getString(key)
        }

        @JvmStatic
        fun safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }

            activity.startActivity(intent)
        }

        /**
         * Like onInit, this sets the property only when subscribe delivers the push object, not
         * immediately.
         */
        fun setUserProperty(key: String, value: String) {
            PushManager.get().subscribe {
                it.setUserProperty(key, value)
            }
        }
    }
}
