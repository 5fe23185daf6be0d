package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.AdStatus

/** What LoginManager asks of the handler its login mode picks. */
interface LogicHandler {
    fun getCurrentUser(): LoginUser?
    fun handleAlreadyLogin(explicit: Boolean)
    fun loginWithUser(user: LoginUser, explicit: Boolean)
    fun login(type: LoginType?, explicit: Boolean)
    /** [delete] is nullable to stay apart from LoginHelper's own private logout(clear, fn). */
    fun logout(delete: Boolean?, fn: (Boolean) -> Unit)
    fun switchAccount(type: LoginType?)
}

/** Login modes 1-3 log in through the server, which LoginHelper does. */
typealias LogicHandlerServer = LoginHelper

/**
 * The handler for the modes without a server login: the device itself is the user, so a guest
 * login always succeeds with the device id and other types are not supported.
 */
class LogoutLogicHandler(private val manager: LoginManager) : LogicHandler {

    private val session get() = AccountStore.instance

    override fun getCurrentUser(): LoginUser? = if (session.localLoggedOut()) null else DeviceUser.instance

    override fun handleAlreadyLogin(explicit: Boolean) = manager.handleLoginSuccess()

    override fun loginWithUser(user: LoginUser, explicit: Boolean) = login(LoginType.guest, explicit)

    override fun login(type: LoginType?, explicit: Boolean) = localLogin(type, false)

    override fun logout(delete: Boolean?, fn: (Boolean) -> Unit) {
        session.resetUser()
        session.setLocalLoggedOut(true)
        fn(true)
    }

    override fun switchAccount(type: LoginType?) = localLogin(type, true)

    private fun localLogin(type: LoginType?, switch: Boolean) {
        if (type != null && type != LoginType.guest) {
            manager.notifyLoginResult(switch, AdStatus.LoginNoSupport)
            return
        }
        val uid = DeviceUser.instance.userId
        session.setLocalLoggedOut(false)
        session.saveLogin(uid, uid, "")
        session.setLoginType(LoginType.guest.name)
        manager.handleLoginSuccess(switch)
    }
}
