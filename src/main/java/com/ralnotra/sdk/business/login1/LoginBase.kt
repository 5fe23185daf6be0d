package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LoginReport
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.logger.ClassLogger

/**
 * Maps LoginManager's calls onto the server-mode steps a subclass implements. A caller that named
 * a type started the login itself; one that did not is the game's automatic login.
 */
abstract class LoginBase : LogicHandler {
    abstract val manager: LoginManager

    abstract fun handleLogged(autoLogin: Boolean)
    abstract fun getUser(): UserSession?
    abstract fun tryLogout(clear: Boolean, fn: (Boolean) -> Unit)
    abstract fun saveUser(user: UserSession, clear: Boolean)
    abstract fun loginWithType(type: LoginType?, autoLogin: Boolean)
    abstract fun login(type: LoginType?)

    override fun getCurrentUser(): LoginUser? = getUser()

    override fun handleAlreadyLogin(explicit: Boolean) = handleLogged(!explicit)

    override fun loginWithUser(user: LoginUser, explicit: Boolean) = saveUser(user as UserSession, !explicit)

    /** A named type that did not parse arrives as null with explicit set. */
    override fun login(type: LoginType?, explicit: Boolean) {
        if (explicit && type == null) {
            manager.notifyLoginResult(status = AdStatus.LoginNoSupport)
            return
        }
        loginWithType(type, !explicit)
    }

    override fun logout(delete: Boolean?, fn: (Boolean) -> Unit) = tryLogout(delete == true, fn)

    /** Switching is a manual login; its results go to SwitchAccount. */
    override fun switchAccount(type: LoginType?) = login(type)

    /**
     * After the result is out: the login analytics, the dialog's uid hook, and the user info,
     * whose UserInfo goes into the session. [report] carries account details the server should see.
     */
    fun onLoginSuccess(uid: String, roleId: String? = null, report: LoginReport? = null) {
        manager.reportLogin(AccountStore.instance.getLoginType() ?: "")
        PlatformLogin.handler.onLoginUid(uid, roleId)
        val id = EventBus.register { _, info: UserInfo?, _ ->
            if (info != null) AccountStore.instance.setInfo(uid, info)
        }
        UserInfoApi().requestUserInfo(uid, report?.let { mapOf("report" to it.data) } ?: emptyMap(), 3, id)
    }

    companion object {
        internal val logger = ClassLogger(LoginHelper::class)
    }
}

/** LoginHelper's names for LoginManager's results and session steps. */
internal fun LoginManager.loginFailed(switch: Boolean = false, status: AdStatus = AdStatus.LoginFail) =
    notifyLoginResult(switch, status)

internal fun LoginManager.loginSucceeded(switch: Boolean = false, token: String) = handleLoginSuccess(switch, token)

internal fun LoginManager.resetUser() = AccountStore.instance.resetUser()

internal fun LoginManager.setLoginType(type: String) = AccountStore.instance.setLoginType(type)

/** The platform sign-ins behind the manager. */
internal val LoginManager.platformLogin: PlatformLogin get() = PlatformLogin
