package com.ralnotra.sdk.business.login1

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry

/**
 * LoginManager's module as mainSDKInit registers it: its own handlers plus the account jobs that
 * run on a logged-in user (transfer save/load, account center). Setup routes the web sign-in's
 * redirect host to Flow998_AuthorizationActivity.
 */
internal class LoginModule(private val manager: LoginManager) : EventListener {

    override fun getEventHandlers(): List<EventHandler<*, *>> = manager.getEventHandlers() + listOf(
        EventHandler<String, Void>(LifecycleEvent.TransferSave.ordinal, TransferGetHandler::callTransferSave)
            .dependsOn(LifecycleEvent.Login.ordinal),
        EventHandler<Any?, Void>(LifecycleEvent.TransferLoad.ordinal, TransferGetHandler::callTransferLoad)
            .dependsOn(LifecycleEvent.Login.ordinal),
        EventHandler<Any?, Void>(LifecycleEvent.ShowAccountCenter.ordinal, ::showAccountCenter)
            .dependsOn(LifecycleEvent.Login.ordinal),
    )

    override fun getPendingEvents(): List<EventDescriptor<*>> = manager.getPendingEvents()

    override fun setupQueue(bus: EventRegistry) {
        manager.setupQueue(bus)
        // The web sign-in's redirect (flow998://gg_web?ret=…) comes back through Flow998_ReceiverActivity.
        Flow998_AuthorizationActivity.register(WEB_SIGN_IN_HOST)
    }

    /** The server's account page for the logged-in user, in a custom tab. */
    private fun showAccountCenter(type: Int, data: Any?, ctx: EventHandlerContext) {
        val token = AccountStore.instance.account()?.loginData?.token
        val activity = ActivityHolder.currentActivity
        if (token == null || activity == null) {
            EventBus.post(type, 0, AdStatus.NotReady.ordinal)
            return
        }
        val url = Uri.parse(SdkConstants.url("/sdk/user1/center")).buildUpon().appendQueryParameter("token", token).build()
        CustomTabsIntent.Builder().build().launchUrl(activity, url)
        EventBus.post(type, 1, AdStatus.Success.ordinal)
    }

    companion object {
        const val WEB_SIGN_IN_HOST = "gg_web"
    }
}
