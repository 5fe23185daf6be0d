/*
 * LoginManager is a process-wide singleton that receives login-related EventBus events and passes
 * them to one LogicHandler, which is chosen once from the configured login mode. The call* methods
 * check their input, post an immediate failure status on the same event type when the check fails,
 * and otherwise leave the work to the handler. handleLoginSuccess and notifyLoginResult post the
 * final outcome on the Login or SwitchAccount event. Both read their state from
 * SdkConstants.loginSession. reportLogin sends the matching login, reg and push analytics.
 * initLogin loads the session's stored user data and registers with EventBus.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_DataLogin
import com.ralnotra.sdk.Flow998_TransferInfoOptions
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.eventHookCanNotLogout
import com.ralnotra.sdk.business.push.AnalyticsSender
import com.ralnotra.sdk.business.push.PushAnalyticsUploader
import com.ralnotra.sdk.business.push.PushEventType
import com.ralnotra.sdk.business.push.PushUserProperty
import com.ralnotra.sdk.business.push.postEvent
import com.ralnotra.sdk.business.push.reportEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventDescriptor
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventRegistry
import com.ralnotra.sdk.common.getLanguage
import com.ralnotra.sdk.common.logger.ClassLogger

/**
 * The constructor is private, so the companion's lazy instance is the only LoginManager that
 * exists.
 */
class LoginManager private constructor() : EventListener {

    companion object {
        val logger = ClassLogger(LoginManager::class)

        private val instanceLazy = lazy { LoginManager() }

        val instance: LoginManager by instanceLazy

        /**
         * Returns the Lazy itself, so callers can keep or inspect it without forcing the instance
         * to be created.
         */
        fun getInstanceLazy(): Lazy<LoginManager> {
            return instanceLazy
        }
    }

    /**
     * The handler is chosen on first access and then kept, so later changes to loginMode have no
     * effect. Modes 1, 2 and 3 give LogicHandlerServer, and any other value, for example 0 or 4,
     * gives LogoutLogicHandler.
     */
    private val logicHandlerLazy = lazy<LogicHandler> {
        when (SdkConstants.config.loginMode) {
            1, 2, 3 -> LogicHandlerServer(this)
            else -> LogoutLogicHandler(this)
        }
    }

    private val helper = Dispatcher()

    fun getHelper(): Dispatcher = helper

    /**
     * callLogout also runs this after a successful logout, so the session data is reloaded before
     * the success status is posted.
     */
    fun initLogin() {
        SdkConstants.loginSession.loadUserData()
        EventBus.reset(LifecycleEvent.Login.ordinal, LifecycleEvent.SetRegion.ordinal)
    }

    fun getCurrentUser(): LoginUser? {
        return getLogicHandler().getCurrentUser()
    }

    fun getLogicHandler(): LogicHandler = logicHandlerLazy.value

    fun module(): EventListener = LoginModule(this)

    override fun setupQueue(queue: EventRegistry) {
    }

    override fun getPendingEvents(): List<EventDescriptor<*>> {
        return emptyList()
    }

    /**
     * 登录接口
     * @param loginType 可以为空
     */
    fun callLogin(type: Int, loginType: String?, ctx: EventHandlerContext) {
        logger.info(message = { "callLogin - $loginType" })

        // An existing session ends the call at this point. The handler is only told whether the
        // caller named a login type.
        if (SdkConstants.loginSession.isLoggedIn()) {
            logger.debug(message = { "callLogin,login already,uid=${SdkConstants.loginSession.getUid()}" })
            getLogicHandler().handleAlreadyLogin(loginType != null)
            return
        }

        // login_req is reported only in server mode, and it pairs with the login_fail report in
        // notifyLoginResult.
        if (getLogicHandler() is LogicHandlerServer) {
            SdkConstants.reporter.reportEvent("login_data", mapOf("login_step" to "login_req"))
        }

        // A null type or "token" first tries the stored user. If there is none, "token" fails at
        // once with LoginFail, while null falls through to login(null, false).
        if (loginType == null || loginType == "token") {
            val currentUser = getLogicHandler().getCurrentUser()
            logger.info(message = { "callLogin,currentUser - ${currentUser?.getUid()}" })
            if (currentUser != null) {
                getLogicHandler().loginWithUser(currentUser, loginType != null)
                return
            }

            if (loginType == "token") {
                notifyLoginResult()
                return
            }
        }

        // Any other string is parsed here. A string that does not parse reaches login as null, but
        // with true as the second argument.
        getLogicHandler().login(
            if (loginType != null) LoginType.parse(loginType) else null,
            loginType != null
        )
    }

    fun callLogout(type: Int, data: Boolean, ctx: EventHandlerContext) {
        logger.info(message = { "callLogout data=$data" })
        // The callback posts on the incoming event type. A failure posts 0 with Fail, and a
        // success posts 1 with Success.
        getLogicHandler().logout(data) {
            if (!it) {
                EventBus.post(type, 0, AdStatus.Fail.ordinal)
            } else {
                initLogin()
                EventBus.post(type, 1, AdStatus.Success.ordinal)
            }
        }
    }

    fun callSwitchAccount(type: Int, loginType: String?, ctx: EventHandlerContext) {
        // A null or empty string means no specific type. A non-empty string that does not parse
        // posts LoginNoSupport and returns without calling switchAccount.
        val loginTypeActual = when {
            loginType.isNullOrEmpty() -> null
            else -> {
                val result = LoginType.parse(loginType)
                if (result == null) {
                    EventBus.post(type, 0, AdStatus.LoginNoSupport.ordinal)
                    return
                }
                result
            }
        }

        getLogicHandler().switchAccount(loginTypeActual)
    }

    /**
     * Session fields that are missing become empty strings. sid comes from the caller and defaults
     * to empty, so the posted data always has non-null strings.
     */
    fun handleLoginSuccess(isSwitchAccount: Boolean = false, sid: String = "") {
        //获取数据
        val data = SdkConstants.loginSession
        var uid = data.getUid() ?: ""
        val session = data.getSession() ?: ""
        val uuid = data.getUuid() ?: ""
        val type = data.getLoginType() ?: ""
        val name = data.getUserName() ?: ""
        val respData = Flow998_DataLogin(uid, sid, session, uuid, type, name)
        logger.info(message = { "handleLoginSuccessCallback,data=$respData,switch=$isSwitchAccount" })
        EventBus.post(
            if (isSwitchAccount) LifecycleEvent.SwitchAccount.ordinal else LifecycleEvent.Login.ordinal,
            1,
            AdStatus.Success.ordinal,
            respData,
        )
    }

    /**
     * Only a plain login that fails with LoginFail in server mode reports login_fail. A
     * switch-account failure, or any other status, is posted without that report.
     */
    fun notifyLoginResult(isSwitchAccount: Boolean = false, status: AdStatus = AdStatus.LoginFail) {
        if (getLogicHandler() is LogicHandlerServer && !isSwitchAccount && status == AdStatus.LoginFail) {
            SdkConstants.reporter.reportEvent("login_data", mapOf("login_step" to "login_fail"))
        }

        EventBus.post(
            if (isSwitchAccount) LifecycleEvent.SwitchAccount.ordinal else LifecycleEvent.Login.ordinal,
            0,
            status.ordinal,
        )
    }

    /**
     * getRegInfo() must return non-null and its isNewUser must be set, because the !! operators
     * throw otherwise.
     */
    fun reportLogin(loginType: String) {
        val session = SdkConstants.loginSession
        val data = session.getRegInfo()
        //login事件
        val map = mutableMapOf<String, String>()
        map["login_type"] = loginType
        map["language"] = getLanguage()
        // regtime is added unless skipRegTime is set, and the reg event below copies the same
        // choice.
        if (!data!!.skipRegTime) {
            map["regtime"] = data.regTime.toString()
        }
        SdkConstants.reporter.postEvent(
            AnalyticsSender.EVENT_PATH,
            mapOf("event" to "login", "data" to map),
            retryCount = 2,
        )

        //reg事件
        if (data.hasFlag(1)) {
            // The copy replaces login_type with reg_type but keeps language and regtime. For
            // example, {login_type=x, language=y} becomes {language=y, reg_type=x}. It is posted
            // only when hasFlag(1) holds.
            val map = map.toMutableMap()
            map["reg_type"] = loginType
            map.remove("login_type")
            SdkConstants.reporter.postEvent(
                AnalyticsSender.EVENT_PATH,
                mapOf("event" to "reg", "data" to map),
                retryCount = 2,
            )
        }

        //上报push
        val base = mapOf(
            PushUserProperty.UserId to session.getUid(),
            PushUserProperty.UserMethod to loginType,
            PushUserProperty.UserRegTime to data.regTime,
        )
        // A new user fires Reg and then Login, and every other user fires only Login. Both events
        // share the same base properties.
        if (data.isNewUser!!) {
            PushAnalyticsUploader.fireEvent(PushEventType.Reg, base)
            PushAnalyticsUploader.fireEvent(PushEventType.Login, base)
        } else {
            PushAnalyticsUploader.fireEvent(PushEventType.Login, base)
        }
    }

    fun callLink(type: Int, loginType: String, ctx: EventHandlerContext) {
        // Linking needs server mode and answers NotReady otherwise. guest, or a string that does
        // not parse, answers LinkTypeInValid before link is reached.
        if (getLogicHandler() !is LogicHandlerServer) {
            EventBus.post(type, 0, AdStatus.NotReady.ordinal)
            return
        }

        val loginTypeActual = LoginType.parse(loginType)
        if (loginTypeActual == null || loginTypeActual == LoginType.guest) {
            EventBus.post(type, 0, AdStatus.LinkTypeInValid.ordinal)
            return
        }

        (getLogicHandler() as LogicHandlerServer).link(loginTypeActual)
    }

    /**
     * Follows the same rules as callLink and posts the same statuses, then calls unlink instead.
     */
    fun callUnlink(type: Int, loginType: String, ctx: EventHandlerContext) {
        if (getLogicHandler() !is LogicHandlerServer) {
            EventBus.post(type, 0, AdStatus.NotReady.ordinal)
            return
        }

        val loginTypeActual = LoginType.parse(loginType)
        if (loginTypeActual == null || loginTypeActual == LoginType.guest) {
            EventBus.post(type, 0, AdStatus.LinkTypeInValid.ordinal)
            return
        }

        (getLogicHandler() as LogicHandlerServer).unlink(loginTypeActual)
    }

    fun callTransferGet(type: Int, data: Flow998_TransferInfoOptions, ctx: EventHandlerContext) {
        // The options are passed on as they are, and the result comes back through
        // TransferGetHandler.
        TransferGetHandler.getTransferInfo(data)
    }

    fun onSetRegion(type: Int, data: String, ctx: EventHandlerContext) {
        // Only in LogoutLogicHandler mode is the region string re-dispatched as a sticky FAIDReady
        // event carrying Pair(3, data). In server mode the event is ignored.
        if (getLogicHandler() is LogoutLogicHandler) {
            EventBus.post(LifecycleEvent.FAIDReady.ordinal, Pair(3, data), true)
        }
    }

    override fun getEventHandlers(): List<EventHandler<*, *>> {
        // A sticky CanLogout is dispatched every time this method runs, before the handler list is
        // built.
        EventBus.post(LifecycleEvent.CanLogout.ordinal, sticky = true)
        // Login, Link and Unlink go through eventHookCanNotLogout, and Login also passes 0 to its
        // guard. The attach calls list the events each handler is tied to: Init for Login,
        // CanLogout for Logout, Login for TransferGet, and Login plus CanLogout for SwitchAccount.
        return listOf(
            EventHandler<String, Void>(
                LifecycleEvent.Login.ordinal,
                ::callLogin,
                ::eventHookCanNotLogout,
                0,
            ).dependsOn(LifecycleEvent.Init.ordinal),
            EventHandler<Boolean, Void>(
                LifecycleEvent.Logout.ordinal,
                ::callLogout,
            ).dependsOn(LifecycleEvent.CanLogout.ordinal),
            EventHandler<String, Void>(
                LifecycleEvent.SetRegion.ordinal,
                ::onSetRegion,
            ),
            EventHandler<String, Void>(
                LifecycleEvent.Link.ordinal,
                ::callLink,
                ::eventHookCanNotLogout,
            ),
            EventHandler<String, Void>(
                LifecycleEvent.Unlink.ordinal,
                ::callUnlink,
                ::eventHookCanNotLogout,
            ),
            EventHandler<Flow998_TransferInfoOptions, Void>(
                LifecycleEvent.TransferGet.ordinal,
                ::callTransferGet,
            ).dependsOn(LifecycleEvent.Login.ordinal),
            EventHandler<String, Void>(
                LifecycleEvent.SwitchAccount.ordinal,
                ::callSwitchAccount,
            ).dependsOn(LifecycleEvent.Login.ordinal, LifecycleEvent.CanLogout.ordinal)
        )
    }
}
