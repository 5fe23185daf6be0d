package com.ralnotra.sdk.business.login1

import com.facebook.login.FacebookSignIn
import com.huawei.account.HuaweiSignIn
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.AppInfo
import com.ralnotra.sdk.business.LoginException
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.storage.Storage
import java.security.Security

/**
 * The platform side of a login: which sign-in gives the credentials for a type, the type picker,
 * and which platform each uid signed in with, so that a logout signs out of it.
 */
object PlatformLogin {
    var handler: LoginHandler = LoginDialog()

    /** The account is encrypted where the platform key store exists. */
    fun useSecureStore(): Boolean = Security.getProvider(TokenStoreSecure.PROVIDER) != null

    fun tokenStore(): TokenStore = if (useSecureStore()) TokenStoreSecure() else TokenStorePlain()

    /** [fn] gets the picked type, or null with true when the user cancelled. */
    fun selectType(types: List<LoginType>, fn: (LoginType?, Boolean) -> Unit) {
        TaskExecutor.execute { handler.showLoginButtonsDialog(types, fn) }
    }

    /** The sign-in credentials of [type] for the server's login. */
    fun authorize(type: LoginType, fn: (Map<String, String>?, Throwable?) -> Unit) {
        TaskExecutor.execute {
            val activity = ActivityHolder.currentActivity
            when {
                type == LoginType.gg && AppInfo.googleLoginEnabled -> Flow998_AuthorizationActivity.loginWithGGWeb(fn)
                type != LoginType.fb && type != LoginType.huawei -> fn(null, LoginException(AdStatus.LoginNoSupport))
                activity == null -> fn(null, Exception("no activity"))
                type == LoginType.fb -> FacebookSignIn.signIn(activity) { token, e -> fn(token?.let { mapOf("access_token" to it) }, e) }
                else -> HuaweiSignIn.signIn(activity) { token, e -> fn(token?.let { mapOf("access_token" to it) }, e) }
            }
        }
    }

    /** Ends the platform's own session; false when it could not. */
    fun logout(type: LoginType): Boolean {
        val context = ActivityHolder.currentActivity
        return when (type) {
            LoginType.fb -> context != null && FacebookSignIn.signOut(context)
            LoginType.huawei -> context != null && HuaweiSignIn.signOut(context)
            // The web sign-in keeps no session here.
            else -> true
        }
    }

    /** Signs out of the platform the user logged in with, or of every linked one when deleting. */
    fun signOut(clear: Boolean, fn: (Boolean) -> Unit) {
        val store = AccountStore.instance
        val uid = store.currentUid()
        val types = if (clear) {
            store.account()?.linkedTypes.orEmpty().mapNotNull { LoginType.fromString(it) }
        } else {
            listOfNotNull(uid?.let { LoginType.fromString(Storage.sdkStorage().getString(KEY + it)) })
        }
        fn(types.all { logout(it) })
    }

    fun onLogin(data: LoginData, type: LoginType) {
        Storage.sdkStorage().putString(KEY + data.userId, type.name)
    }

    fun onUserDeleted(uid: String) {
        Storage.sdkStorage().putString(KEY + uid, "")
    }

    private const val KEY = "login_platform_"
}

/** The login screen's side: the type picker and what it shows of the user. */
interface LoginHandler {
    fun onLoginUid(uid: String, roleId: String?)
    fun getLoginTitle(): String?
    fun isLoginEnabled(): Boolean
    fun onLoginMessage(message: String)
    fun onReset()
    fun requestLoginInfo(fn: (state: Int) -> Unit)
    fun showLoginButtonsDialog(types: List<LoginType>, fn: (type: LoginType?, close: Boolean) -> Unit)
}

/** Whether someone is logged in: 1, or 0. */
object LoginState {
    fun checkLoginState(fn: (state: Int) -> Unit) {
        fn(if (AccountStore.instance.isLoggedIn()) 1 else 0)
    }
}
