package com.ralnotra.sdk

import com.ralnotra.sdk.business.AdConfig
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.adloader.ShowingAdEntry
import com.ralnotra.sdk.business.login1.linkedTypes
import com.ralnotra.sdk.common.DeviceInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.storage.Storage
import kotlinx.atomicfu.atomic

/**
 * The SDK's calls as the Unity plug-in makes them. Each one is a call of its module's event on the
 * bus; the result posted on that event goes to the caller's callback.
 */
object Flow998_SDK {
    private val started = atomic(false)

    /** The game's own values for localGetString/localSetString, apart from the SDK's. */
    private val local = Storage("flow998_local")

    /** Unity's charge callback: results of charge calls that end before a paid order reach it. */
    @Volatile
    private var chargeCallback: ((Int, String, Flow998_DataCharge?) -> Unit)? = null

    /** The user of the last successful login or switch, for getUser. */
    @Volatile
    private var user: Flow998_DataLogin? = null

    /** Registers the modules; only the first call does it. */
    fun initialize() {
        if (!started.compareAndSet(false, true)) return
        mainSDKInit()
        for (event in listOf(LifecycleEvent.Login, LifecycleEvent.SwitchAccount)) {
            EventBus.observe(event.ordinal) { code, _, data -> if (code == 1) user = data as? Flow998_DataLogin }
        }
        // A failed charge reaches the charge callback, also one with no charge call (web checkout).
        EventBus.observe(LifecycleEvent.Charge.ordinal) { code, msg, _ -> if (code != 1) chargeCallback?.invoke(code, msg, null) }
    }

    private fun call(event: LifecycleEvent, payload: Any? = null) {
        EventBus.post(event.ordinal, payload) { ret: Int, msg: String, _: Any? ->
            AppLogger.debug { "${event.name} ret=$ret,msg=$msg" }
        }
    }

    fun init(options: Flow998_InitOptions, cb: (Int, String, Flow998_DataInit?) -> Unit) =
        EventBus.post(LifecycleEvent.Init.ordinal, options, cb)

    /** Init from the game's JSON map; one that does not parse gives the default options. */
    fun init(jsonMap: String, cb: (Int, String, Flow998_DataInit?) -> Unit) =
        init(Flow998_InitOptions.parse(jsonMap) ?: Flow998_InitOptions(""), cb)

    /** The logged-in user as the login gave it, or null once nobody (or another user) is logged in. */
    fun getUser(): Flow998_DataLogin? = user?.takeIf { it.uid == SdkConstants.loginSession.getUid() }

    fun login(cb: (Int, String, Flow998_DataLogin?) -> Unit) = customLogin(null, cb)

    fun login(cb: (Int, String, Flow998_DataLogin?) -> Unit, chargeCb: (Int, String, Flow998_DataCharge?) -> Unit) {
        chargeSetCallback(chargeCb)
        login(cb)
    }

    /** A login with the given type; null lets the SDK pick (the stored user or the login dialog). */
    fun customLogin(type: String?, cb: (Int, String, Flow998_DataLogin?) -> Unit) =
        EventBus.post(LifecycleEvent.Login.ordinal, type, cb)

    fun customLogin(type: String, cb: (Int, String, Flow998_DataLogin?) -> Unit, chargeCb: (Int, String, Flow998_DataCharge?) -> Unit) {
        chargeSetCallback(chargeCb)
        customLogin(type, cb)
    }

    /** A login with the stored user only; none stored fails. */
    fun customLoginToken(cb: (Int, String, Flow998_DataLogin?) -> Unit) = customLogin("token", cb)

    fun customLoginToken(cb: (Int, String, Flow998_DataLogin?) -> Unit, chargeCb: (Int, String, Flow998_DataCharge?) -> Unit) {
        chargeSetCallback(chargeCb)
        customLoginToken(cb)
    }

    fun switchAccount(type: String, cb: (Int, String, Flow998_DataLogin?) -> Unit) =
        EventBus.post(LifecycleEvent.SwitchAccount.ordinal, type, cb)

    fun getUserURL(): String = AdConfig.appInfo().userUrl()

    fun getPrivacyURL(): String = AdConfig.appInfo().privacyUrl()

    fun getPlatform(): String = DeviceInfo.platform

    /** The AB-test values; [once] serves the stored ones when there are any, [ts] is the wait in seconds. */
    fun abtestConfig(ts: Int, once: Boolean, cb: (Int, String, Map<String, String>?) -> Unit) =
        EventBus.post(LifecycleEvent.AbtestConfig.ordinal, Pair(once, ts), cb)

    fun abtestConfigStop() = EventBus.post(LifecycleEvent.AbtestConfigStop.ordinal)

    fun getLinkedList(): List<String> = SdkConstants.loginSession.account()?.linkedTypes.orEmpty()

    fun link(type: String, cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.Link.ordinal, type, cb)

    fun unlink(type: String, cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.Unlink.ordinal, type, cb)

    fun transferSave(d: String, cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.TransferSave.ordinal, d, cb)

    fun transferLoad(cb: (Int, String, String?) -> Unit) = EventBus.post(LifecycleEvent.TransferLoad.ordinal, null, cb)

    fun getTransferInfo(options: Flow998_TransferInfoOptions, cb: (Int, String, String?) -> Unit) =
        EventBus.post(LifecycleEvent.TransferGet.ordinal, options, cb)

    fun logout(deleteAccount: Boolean, cb: (Int, String, Any?) -> Unit) =
        EventBus.post(LifecycleEvent.Logout.ordinal, deleteAccount, cb)

    fun showAccountCenter() = call(LifecycleEvent.ShowAccountCenter)

    fun localGetString(k: String): String? = local.getString(k)

    fun localSetString(k: String, v: String) = local.putString(k, v)

    fun rewardAdPreload() = call(LifecycleEvent.AdRewardPreload, false)

    fun rewardAdPreload(cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.AdRewardPreload.ordinal, false, cb)

    /** The show's outcome comes to [cb] from the ad session, not as a result on the event. */
    fun rewardAdShow(pname: String, cb: (Int, String, String) -> Unit) =
        EventBus.post(LifecycleEvent.AdRewardShow.ordinal, ShowingAdEntry(pname, cb, true))

    fun fullVideoAdPreload(cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.AdInterPreload.ordinal, false, cb)

    fun fullVideoAdShow(pname: String, cb: (Int, String, String) -> Unit) =
        EventBus.post(LifecycleEvent.AdInterShow.ordinal, ShowingAdEntry(pname, cb))

    fun appOpenAdLoad() = call(LifecycleEvent.AdAppOpenLoad, false)

    fun appOpenAdLoad(cb: (Int, String, Any?) -> Unit) = EventBus.post(LifecycleEvent.AdAppOpenLoad.ordinal, false, cb)

    fun appOpenAdStart(pname: String, cb: (Int, String, String) -> Unit) =
        EventBus.post(LifecycleEvent.AdAppOpenShow.ordinal, ShowingAdEntry(pname, cb))

    fun appOpenAdStop() = EventBus.post(LifecycleEvent.AdAppOpenStop.ordinal)

    fun bannerAdInit() = call(LifecycleEvent.AdBannerInit)

    fun bannerAdShow(pname: String, atBottom: Boolean) = EventBus.post(LifecycleEvent.AdBannerShow.ordinal, Pair(pname, atBottom))

    fun bannerAdHide() = EventBus.post(LifecycleEvent.AdBannerHide.ordinal)

    /** Keeps the role for ad and purchase reports and reports it to the server. */
    fun pushRoleData(roleId: String, roleName: String, serverId: String) =
        call(LifecycleEvent.PushRoleData, Triple(roleId, roleName, serverId))

    fun pushEvent(event: String, values: Map<String, Any?>) = call(LifecycleEvent.PushEvent, Pair(event, values))

    fun requestReview() = call(LifecycleEvent.RequestView, Unit)

    /** Starts a purchase; its paid order reaches the charge callback, and so does a failure. */
    fun charge(options: Flow998_ChargeOptions) = call(LifecycleEvent.Charge, options)

    /** Tells the SDK the game has delivered the order, so it is not handed over again. */
    fun chargeFinish(orderSn: String) = EventBus.post(LifecycleEvent.ChargeFinished.ordinal, orderSn)

    fun chargeProducts(productIds: List<String>, cb: (Int, String, List<Flow998_DataChargeProduct>?) -> Unit) =
        EventBus.post(LifecycleEvent.ChargeProducts.ordinal, productIds, cb)

    fun chargeRecovery() = call(LifecycleEvent.ChargeRecovery, Unit)

    /** The charge module takes the callback once a user is logged in. */
    fun chargeSetCallback(cb: (Int, String, Flow998_DataCharge?) -> Unit) {
        chargeCallback = cb
        EventBus.post(LifecycleEvent.ChargeSetCallback.ordinal, cb)
    }

    fun manageSubscriptions(productId: String?) = EventBus.post(LifecycleEvent.ManageSubscriptions.ordinal, productId)

    /** The server's time (Unix seconds). */
    fun getTime1(cb: (Int, String, Long?) -> Unit) = EventBus.post(LifecycleEvent.GetTime.ordinal, null, cb)

    /** [cb] gets each link the app is opened with: its invite message and id. */
    fun activeSetCallback(cb: (String, String?) -> Unit) = EventBus.post(LifecycleEvent.ActiveSetCallback.ordinal, cb)

    fun socialShare(options: Flow998_SocialShareOptions, cb: (Int, String, Any?) -> Unit) =
        EventBus.post(LifecycleEvent.SocialShare.ordinal, options, cb)

    fun lbQueryInit(options: Flow998_LbQueryInitOptions) = call(LifecycleEvent.LbQueryInit, options)

    /** The ranks around the user ([up]) or from the top, as lbQueryInit set them up. */
    fun lbGlobalQuery(up: Boolean, cb: (Int, String, Flow998_DataLbQuery?) -> Unit) =
        EventBus.post(LifecycleEvent.LbGlobalQuery.ordinal, up, cb)

    fun lbScore(score: Int) = call(LifecycleEvent.LbScore, score)

    fun lbUserUpdate(options: Flow998_LbUserUpdateOptions, cb: (Int, String, Any?) -> Unit) =
        EventBus.post(LifecycleEvent.LbUserUpdate.ordinal, options, cb)
}
