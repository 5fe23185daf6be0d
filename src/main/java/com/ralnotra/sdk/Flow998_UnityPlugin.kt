/*
 * Exposes the SDK's Flow998_SDK operations as static methods for the Unity side to call. Each SDK
 * callback is turned into a Flow998_UnityCallback.onFinish call with a result code, a message and
 * a string payload, and absent data becomes an empty string. Inputs arrive from Unity as JSON
 * strings or integer flags. They are parsed, or compared with 1 to get a boolean, before being
 * handed to the SDK. Ad-show results are not returned through a callback: they are pushed to a
 * Unity game object with UnitySendMessage. The object keeps no state of its own.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.UnityMessageTarget
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.util.ErrorFormatter
import com.ralnotra.sdk.common.util.JsonFields
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The members here are entry points reached from the Unity side rather than from Kotlin code, so
 * the unused warnings are suppressed.
 */
@Suppress("unused")
object Flow998_UnityPlugin {
    @JvmStatic
    fun init(jsonMap: String?, cb: Flow998_UnityCallback) {
        // A null jsonMap skips parsing and falls back to options built from an empty string. The
        // SDK's data object reaches Unity as its toString() text, or "" when null.
        Flow998_SDK.init(jsonMap?.let { Flow998_InitOptions.parse(it) } ?: Flow998_InitOptions("")) { ret, msg, data ->
            AppLogger.d { "UnityPlugin init data: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getUser(): String = Flow998_SDK.getUser().toString()

    @JvmStatic
    fun login(loginCb: Flow998_UnityCallback, chargeCb: Flow998_UnityCallback?) {
        // With a charge callback, the two-callback SDK overload is used, so charge results reach
        // chargeCb separately from the login result. Without one, the single-callback overload is
        // used.
        if (chargeCb != null) {
            Flow998_SDK.login({ ret, msg, data ->
                AppLogger.d { "UnityPlugin login: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                AppLogger.d { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.login { ret, msg, data ->
                AppLogger.d { "UnityPlugin login: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun customLogin(type: String, loginCb: Flow998_UnityCallback, chargeCb: Flow998_UnityCallback?) {
        // Same two-overload split as login, with the login type passed through first.
        if (chargeCb != null) {
            Flow998_SDK.customLogin(type, { ret, msg, data ->
                AppLogger.d { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                AppLogger.d { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.customLogin(type) { ret, msg, data ->
                AppLogger.d { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun customLoginToken(loginCb: Flow998_UnityCallback, chargeCb: Flow998_UnityCallback?) {
        // Same two-overload split as login, without a type argument.
        if (chargeCb != null) {
            Flow998_SDK.customLoginToken({ ret, msg, data ->
                AppLogger.d { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }, { ret, msg, data ->
                AppLogger.d { "UnityPlugin charge callback data: $data" }
                chargeCb.onFinish(ret, msg, data?.toString() ?: "")
            })
        } else {
            Flow998_SDK.customLoginToken { ret, msg, data ->
                AppLogger.d { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun switchAccount(type: String, cb: Flow998_UnityCallback) {
        Flow998_SDK.switchAccount(type) { ret, msg, data ->
            AppLogger.d { "UnityPlugin switchAccount: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getUserURL(): String = Flow998_SDK.getUserURL()

    @JvmStatic
    fun getPrivacyURL(): String = Flow998_SDK.getPrivacyURL()

    @JvmStatic
    fun getPlatform(): String = Flow998_SDK.getPlatform()

    @JvmStatic
    fun abtestConfig(ts: Int, once: Int, cb: Flow998_UnityCallback) {
        // Only once == 1 means true; 0, 2 or -1 all mean false. The data is wrapped in a
        // JSONObject before serializing, so Unity receives JSON text rather than a plain
        // toString() of the data.
        Flow998_SDK.abtestConfig(ts, once == 1) { ret, msg, data ->
            AppLogger.d { "UnityPlugin abtest: $data" }
            cb.onFinish(ret, msg, data?.let { JSONObject(it).toString() } ?: "")
        }
    }

    @JvmStatic
    fun abtestConfigStop() {
        Flow998_SDK.abtestConfigStop()
    }

    @JvmStatic
    fun getLinkedList(): String {
        // Each element is copied into a JSONArray so Unity gets a JSON array string, for example
        // ["a","b"]. An empty list returns "[]".
        val linkedList = Flow998_SDK.getLinkedList()
        AppLogger.d { "UnityPlugin getLinkedList list=$linkedList, size=${linkedList.size}" }

        val jsonAry = JSONArray()
        for (type in linkedList) {
            jsonAry.put(type)
        }

        AppLogger.d { "UnityPlugin getLinkedList jsonAry=$jsonAry" }
        return jsonAry.toString()
    }

    @JvmStatic
    fun link(type: String, cb: Flow998_UnityCallback) {
        // Link, unlink, transferSave and logout ignore any SDK data and always pass "" as the
        // payload.
        Flow998_SDK.link(type) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun unlink(type: String, cb: Flow998_UnityCallback) {
        Flow998_SDK.unlink(type) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun transferSave(d: String, cb: Flow998_UnityCallback) {
        Flow998_SDK.transferSave(d) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun transferLoad(cb: Flow998_UnityCallback) {
        Flow998_SDK.transferLoad { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun logout(deleteAccount: Int, cb: Flow998_UnityCallback) {
        // The account is deleted only when deleteAccount is exactly 1.
        Flow998_SDK.logout(deleteAccount == 1) { ret, msg, _ ->
            cb.onFinish(ret, msg, "")
        }
    }

    @JvmStatic
    fun showAccountCenter() {
        Flow998_SDK.showAccountCenter()
    }

    @JvmStatic
    fun getTransferInfo(roleId: String, roleName: String, force: Int, cb: Flow998_UnityCallback) {
        // Only force == 1 forces the request.
        Flow998_SDK.getTransferInfo(Flow998_TransferInfoOptions(roleName, roleId, force == 1)) { ret, msg, data ->
            AppLogger.d { "UnityPlugin getTransferInfo: $data" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun localGetString(k: String): String {
        // A key with no stored value comes back as "" instead of null.
        return Flow998_SDK.localGetString(k) ?: ""
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        Flow998_SDK.localSetString(k, v)
    }

    @JvmStatic
    fun rewardAdPreLoad(cb: Flow998_UnityCallback?) {
        // A null callback selects the SDK's no-argument preload. The logged "data" is actually the
        // result code.
        if (cb != null) {
            Flow998_SDK.rewardAdPreload { ret, msg, data ->
                AppLogger.d { "UnityPlugin rewardAdPreLoad callback data: $ret" }
                cb.onFinish(ret, msg, data?.toString() ?: "")
            }
        } else {
            Flow998_SDK.rewardAdPreload()
        }
    }

    @JvmStatic
    fun nativeAdShow(type: Int, unionId: String, pname: String, data: String) {
        AppLogger.d { "UnityPlugin nativeAdShow - $type,$unionId,$pname,$data" }
        // Type 1 shows a rewarded ad. Every other type value shows a full-screen video ad, and the
        // type is echoed back unchanged in the message.
        if (type == 1) { // 激励广告
            Flow998_SDK.rewardAdShow(pname) { ret, _, _ ->
                AppLogger.d { "UnityPlugin nativeAdShow reward callback data: $ret" }

                // Only a result code of exactly 1 counts as success. A ret of 1 with type 1 and
                // data "x" sends "1,1,x". A ret of 2 with type 3 sends "0,3,x". The SDK's message
                // and data are ignored.
                val r = if (ret == 1) "1" else "0"
                val message = "$r,$type,$data"
                // The result goes to the OnAdCallback method of the game object named by
                // UnityMessageTarget, not to a Flow998_UnityCallback.
                UnityPlayer.UnitySendMessage(UnityMessageTarget.gameObjectName(), "OnAdCallback", message)
            }
        } else {
            Flow998_SDK.fullVideoAdShow(pname) { ret, _, _ ->
                AppLogger.d { "UnityPlugin nativeAdShow inter callback data: $ret" }

                val r = if (ret == 1) "1" else "0"
                val message = "$r,$type,$data"
                UnityPlayer.UnitySendMessage(UnityMessageTarget.gameObjectName(), "OnAdCallback", message)
            }
        }
    }

    @JvmStatic
    fun pushRoleInfo(roleId: String, roleName: String, serverId: String) {
        Flow998_SDK.pushRoleData(roleId, roleName, serverId)
    }

    @JvmStatic
    fun pushEvent(event: String?, jsonMap: String?) {
        // A null event name drops the call silently.
        event ?: return
        // If jsonMap is null or parseJson returns null, the event is not pushed at all, rather
        // than pushed with no parameters. Each parsed value is converted with JsonFields.toValue
        // before it reaches the SDK.
        jsonMap?.let { ErrorFormatter.parseJson(it) }?.let {
            Flow998_SDK.pushEvent(event, it.mapValues { (_, v) -> JsonFields.toValue(v) })
        }
    }

    @JvmStatic
    fun requestReview() {
        Flow998_SDK.requestReview()
    }

    @JvmStatic
    fun charge(s: String?) {
        // A null string or an option that fails to parse returns without calling the SDK or
        // telling Unity anything.
        s ?: return
        val option = Flow998_ChargeOptions.parse(s) ?: return
        Flow998_SDK.charge(option)
    }

    @JvmStatic
    fun chargeFinish(orderSn: String?) {
        // A null order number is passed to the SDK as "".
        Flow998_SDK.chargeFinish(orderSn ?: "")
    }

    @JvmStatic
    fun chargeProducts(jsonArray: String?, cb: Flow998_UnityCallback) {
        // Malformed JSON makes JSONArray throw. The failure is reported through ErrorReporter and
        // cb is never called, so Unity gets no result in that case.
        runCatching {
            AppLogger.d { "UnityPlugin chargeProducts: $jsonArray" }
            val jsonAry = JSONArray(jsonArray)
            val productIds = mutableListOf<String>()
            for (i in 0 until jsonAry.length()) {
                // Entries for which optString falls back to null are skipped, so productIds can be
                // shorter than the array. Input ["a","b"] gives [a, b].
                val id = jsonAry.optString(i, null)
                id?.let { productIds.add(it) }
            }
            AppLogger.d { "UnityPlugin productIds: $productIds" }
            Flow998_SDK.chargeProducts(productIds) { ret, msg, prods ->
                val data = prods?.let {
                    it.forEach { i ->
                        AppLogger.d { "UnityPlugin it: $i" }
                    }
                    // The product list is serialized with Flow998_DataChargeProduct.encode. A null
                    // list sends "".
                    Flow998_DataChargeProduct.encode(it).also {
                        AppLogger.d { "UnityPlugin chargeProducts data: $it" }
                    }
                }
                cb.onFinish(ret, msg, data ?: "")
            }
        }.onFailure {
            ErrorReporter.report(it)
        }
    }

    @JvmStatic
    fun chargeRecovery() {
        Flow998_SDK.chargeRecovery()
    }

    @JvmStatic
    fun chargeSetCallback(chargeCb: Flow998_UnityCallback) {
        Flow998_SDK.chargeSetCallback { ret, msg, data ->
            AppLogger.d { "UnityPlugin charge callback data: $data" }
            chargeCb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun getTime1(cb: Flow998_UnityCallback) {
        Flow998_SDK.getTime1 { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun activeSetCallback(cb: Flow998_UnityCallback) {
        AppLogger.i { "UnityPlugin activeSetCallback" }
        // The SDK's two-argument callback carries the invite message and an optional id. A null id
        // becomes "".
        Flow998_SDK.activeSetCallback { inviteMsg, id ->
            // the result code is always 1 for this callback
            cb.onFinish(1, inviteMsg, id ?: "")
        }
    }

    @JvmStatic
    fun onBackPressed() {
        AppLogger.i { "UnityPlugin onBackPressed" }
        // Back presses go to Flow998_SDKAndroid rather than to Flow998_SDK.
        Flow998_SDKAndroid.onBackPressed()
    }

    /**
     * This no-callback overload and the one below are told apart by argument count alone.
     */
    @JvmStatic
    fun appOpenAdLoad() {
        Flow998_SDK.appOpenAdLoad()
    }

    @JvmStatic
    fun appOpenAdLoad(cb: Flow998_UnityCallback) {
        Flow998_SDK.appOpenAdLoad { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, cb: Flow998_UnityCallback) {
        Flow998_SDK.appOpenAdStart(pname) { ret, msg, data ->
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun appOpenAdStop() {
        Flow998_SDK.appOpenAdStop()
    }

    @JvmStatic
    fun fullVideoAdPreload(cb: Flow998_UnityCallback) {
        Flow998_SDK.fullVideoAdPreload { ret, msg, data ->
            AppLogger.d { "UnityPlugin fullVideoAdPreload callback data: $ret" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun bannerAdInit() {
        Flow998_SDK.bannerAdInit()
    }

    @JvmStatic
    fun bannerAdShow(pname: String, atBottom: Int) {
        // The banner is placed at the bottom only when atBottom is exactly 1.
        Flow998_SDK.bannerAdShow(pname, atBottom == 1)
    }

    @JvmStatic
    fun bannerAdHide() {
        Flow998_SDK.bannerAdHide()
    }

    @JvmStatic
    fun socialShare(s: String?, cb: Flow998_UnityCallback) {
        // parse accepts the raw nullable string. A null result is answered right away with code 0
        // and "options invalid", without calling the SDK.
        val options = Flow998_SocialShareOptions.parse(s)
        if (options == null) {
            cb.onFinish(0, "options invalid", "")
        } else {
            Flow998_SDK.socialShare(options) { ret, msg, data ->
                cb.onFinish(ret, msg, data?.toString() ?: "")
            }
        }
    }

    @JvmStatic
    fun lbQueryInit(s: String?) {
        // This method has no callback, so a null or unparsable input is only logged as a warning.
        if (s == null) {
            AppLogger.w { "lbQueryInit options empty" }
            return
        }

        val options = Flow998_LbQueryInitOptions.parse(s)
        if (options == null) {
            AppLogger.w { "lbQueryInit option invalid - $s" }
            return
        }

        Flow998_SDK.lbQueryInit(options)
    }

    @JvmStatic
    fun lbGlobalQuery(up: Int, cb: Flow998_UnityCallback) {
        // Only up == 1 is passed as true. Leaderboard data is serialized with
        // Flow998_DataLbQuery.encode, or sent as "" when null.
        Flow998_SDK.lbGlobalQuery(up == 1) { ret, msg, data ->
            AppLogger.d { "UnityPlugin lbGlobalQuery callback data - $ret" }
            val s = data?.let { Flow998_DataLbQuery.encode(it) }
            cb.onFinish(ret, msg, s ?: "")
        }
    }

    @JvmStatic
    fun lbScore(score: Int) {
        Flow998_SDK.lbScore(score)
    }

    @JvmStatic
    fun lbUserUpdate(s: String?, cb: Flow998_UnityCallback) {
        // Unlike lbQueryInit, both failure cases answer the callback with code 0. The invalid case
        // echoes the raw input in the message.
        if (s == null) {
            AppLogger.w { "UnityPlugin lbUserUpdate options empty" }
            cb.onFinish(0, "lbUserUpdate options empty", "")
            return
        }

        val options = Flow998_LbUserUpdateOptions.parse(s)
        if (options == null) {
            AppLogger.w { "UnityPlugin lbUserUpdate option invalid - $s" }
            cb.onFinish(0, "lbUserUpdate option invalid - $s", "")
            return
        }

        Flow998_SDK.lbUserUpdate(options) { ret, msg, data ->
            AppLogger.i { "UnityPlugin lbUserUpdate ret:${ret}, msg:$msg" }
            cb.onFinish(ret, msg, data?.toString() ?: "")
        }
    }

    @JvmStatic
    fun manageSubscriptions(productId: String?) {
        // A null productId is passed to the SDK unchanged.
        Flow998_SDK.manageSubscriptions(productId)
    }
}
