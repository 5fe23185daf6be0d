/*
 * Drives the account login flow on top of LoginBase: it restores a stored session, runs platform
 * or guest login, refreshes tokens, links and unlinks platforms, and logs out or deletes accounts.
 * Platform credentials come from manager.platformLogin.authorize, are exchanged for LoginData through
 * LoginApi, and the outcome comes back through eventBus handlers keyed by an event id. Every
 * success path writes the account into tokenStore, persists it through saveUserInfo and then
 * reports to manager. The persisted logged-out flag ties logout to the next loginWithType call in
 * auto-login mode 3.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.business.LoginException
import com.ralnotra.sdk.business.LoginReport
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.SdkConstants
import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.currentServer
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.ErrorReport
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.TaskExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.logger.AppLogger
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.util.jsonObjectOrNull
import com.ralnotra.sdk.common.util.stringOrNull
import kotlinx.atomicfu.atomic
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.Duration.Companion.seconds

/**
 * Results reach callers only through manager callbacks and lifecycle events, never through return
 * values.
 */
open class LoginHelper(final override val manager: LoginManager) : LoginBase() {

    /**
     * The store is picked once per instance, so every read and update here goes to the same
     * backing store.
     */
    private val tokenStore: TokenStore = if (PlatformLogin.useSecureStore()) TokenStoreSecure() else TokenStorePlain()
    /**
     * Starts from the persisted flag so a logout survives a restart; it is set to true by both
     * logout paths and read by mode 3 of loginWithType.
     */
    private val loggedOut by lazy { atomic(Storage.sdkStorage().getBoolean(StorageKeys.LOGGED_OUT)) }

    /**
     * Without a stored account the session cannot be resumed, so the user is reset and the login
     * fails right away instead of calling the server.
     */
    override fun handleLogged(autoLogin: Boolean) {
        val user = tokenStore.get()

        if (user == null) {
            ErrorReporter.report(ErrorReport("handleLogged_fail", "user empty"))
            manager.resetUser()
            manager.loginFailed()
            return
        }

        // An auto-login gets a single attempt, while a user-started one passes Int.MAX_VALUE,
        // which fetchToken hands to eventBus().register as its retry count.
        fetchToken(user, if (autoLogin) 1 else Int.MAX_VALUE) { token: String? ->
            if (token == null) {
                manager.resetUser()
                manager.loginFailed()
            } else {
                manager.loginSucceeded(token = token)
            }
        }
    }

    override fun getUser(): UserSession? = tokenStore.get()

    /**
     * A failed platform sign-out reports false without touching any local state; local teardown
     * runs only after the platform confirms.
     */
    override fun tryLogout(clear: Boolean, fn: (Boolean) -> Unit) {
        PlatformLogin.signOut(clear) {
            if (!it) {
                fn(false)
            } else {
                logout(clear, fn)
            }
        }
    }

    /**
     * With clear false this is a local logout and fn runs on the calling thread; with clear true
     * the account is first deleted on the server and fn is posted to the main thread.
     */
    private fun logout(clear: Boolean, fn: (Boolean) -> Unit) {
        if (!clear) {
            loggedOut.value = true
            Storage.sdkStorage().putBoolean(StorageKeys.LOGGED_OUT, true)
            tokenStore.remove()
            // Guest is skipped because it has no platform session to end.
            for (name in SdkConstants.config().loginTypes()) {
                val type = LoginType.fromString(name)
                if (type != null && type != LoginType.guest) {
                    manager.platformLogin.logout(type)
                }
            }
            fn(true)
            return
        }

        // Delete the account on the server, then log out locally
        val uid = SdkConstants.userStore.currentUid()
        ApiClient.request("/sdk/user1/del", currentServer(), HttpRequest("POST", "", 1), emptyMap(), 7) { error, response, _ ->
            if (error != null) {
                TaskExecutor.execute { fn(false) }
                return@request
            }
            // A token in the response is stored for the deleted uid, and without one the uid's
            // token is cleared; either way PlatformLogin is told the user was deleted before the
            // local teardown below.
            val content = response!!.json()!!.jsonObjectOrNull("content")
            val token = content?.stringOrNull("token")
            if (!token.isNullOrEmpty()) {
                LoginApi.saveToken(uid!!, token)
                PlatformLogin.onUserDeleted(uid)
            } else {
                LoginApi.clearToken(uid!!)
                PlatformLogin.onUserDeleted(uid)
            }
            loggedOut.value = true
            Storage.sdkStorage().putBoolean(StorageKeys.LOGGED_OUT, true)
            tokenStore.remove()
            // Only the platform logouts and the callback are moved to the main thread; the flag
            // and the token store are cleared on the response thread first.
            TaskExecutor.execute {
                for (name in SdkConstants.config().loginTypes()) {
                    val type = LoginType.fromString(name)
                    if (type != null && type != LoginType.guest) {
                        manager.platformLogin.logout(type)
                    }
                }
                fn(true)
            }
        }
    }

    override fun saveUser(user: UserSession, clear: Boolean) {
        // The plat name "token" is what saveUserInfo records as the login type for this path.
        fetchToken(user as LoginAccount, if (clear) 1 else Int.MAX_VALUE) { token ->
            if (token == null) {
                manager.loginFailed()
            } else {
                saveUserInfo(user, "token")
                manager.loginSucceeded(token = token)
                onLoginSuccess(user.uid)
            }
        }
    }

    override fun loginWithType(type: LoginType?, autoLogin: Boolean) {
        val enabled = SdkConstants.config().loginTypes().mapNotNull { LoginType.fromString(it) }

        // In modes 2 and 3 the type argument is ignored, and the fallback is the first enabled
        // type, or guest when the config lists none.
        when (SdkConstants.config().autoLoginMode) {
            // 2: always let the user pick a platform
            2 -> {
                val defLogin = enabled.firstOrNull() ?: LoginType.guest
                PlatformLogin.selectType(enabled) { loginType, _ ->
                    doLogin(loginType ?: defLogin, 1)
                }
            }
            // 3: let the user pick only after a logout, otherwise log in with the first platform
            3 -> {
                val defLogin = enabled.firstOrNull() ?: LoginType.guest
                // Example: after tryLogout has succeeded, loggedOut is true even after a restart,
                // so mode 3 shows the picker instead of silently logging in with the first
                // platform.
                if (loggedOut.value) {
                    PlatformLogin.selectType(enabled) { loginType, _ ->
                        doLogin(loginType ?: defLogin, 1)
                    }
                } else {
                    doLogin(defLogin, if (autoLogin) 1 else Int.MAX_VALUE)
                }
            }
            else -> {
                doLogin(type ?: enabled.firstOrNull() ?: LoginType.guest, if (autoLogin) 1 else Int.MAX_VALUE)
            }
        }
    }

    /***
     * 手动登录指定平台
     */
    override fun login(type: LoginType?) {
        if (type == null) {
            val providers = SdkConstants.config().loginTypes().mapNotNull { LoginType.fromString(it) }
            // A null selection counts as a cancel when the picker says so and as an unsupported
            // type otherwise; manual logins always pass isSwitchAccount as true.
            PlatformLogin.selectType(providers) { loginType, cancelled ->
                if (loginType == null) {
                    manager.loginFailed(true,
                        if (cancelled) AdStatus.LoginCancel else AdStatus.LoginNoSupport)
                } else {
                    doLogin(loginType, 1, true)
                }
            }
            return
        }
        doLogin(type, 1, true)
    }

    private fun doLogin(type: LoginType, retry: Int, isSwitchAccount: Boolean = false) {
        if (type == LoginType.guest) {
            loginAsGuest(retry, isSwitchAccount)
        } else {
            // Only platform logins are capped. Example: Int.MAX_VALUE from loginWithType becomes 3
            // here, while a guest login keeps Int.MAX_VALUE.
            loginByType(type, minOf(retry, 3), isSwitchAccount)
        }
    }

    fun loginAsGuest(retry: Int, isSwitchAccount: Boolean) {
        // A one-shot handler is enough because guest login has no platform step to repeat here.
        val eventId = EventBus.register { _, data: LoginData?, _ ->
            if (data == null) {
                manager.loginFailed(isSwitchAccount)
            } else {
                doLoginSelfSuccess(data, LoginType.guest, isSwitchAccount)
            }
        }
        LoginApi().guestLogin(retry, eventId)
    }

    /***
     * 登录指定平台
     */
    fun loginByType(type: LoginType, retry: Int, isSwitchAccount: Boolean) {
        // Counts failed platform authorizations across retries so that the error report below is
        // throttled.
        var attempts = 0
        // 0 until the platform returned its credentials, 1 afterwards
        val state = atomic(0)
        // One authorization round. A custom_token in the params is parsed and posted at once,
        // skipping the server; otherwise the params go to LoginApi().login under the same event
        // id.
        val authorizeOnce: (Int) -> Unit = { eventId: Int ->
            manager.platformLogin.authorize(type) { params: Map<String, String>?, e: Throwable? ->
                if (params == null) {
                    EventBus.post(eventId, e ?: Exception("no data"), true)
                    return@authorize
                }
                state.value = 1
                val customToken = params["custom_token"]
                if (!customToken.isNullOrEmpty()) {
                    val data = LoginData.parse(customToken)
                    if (data == null) {
                        ErrorReporter.report(Exception("params[custom_token] invalid"))
                        EventBus.post(eventId, null)
                        return@authorize
                    }
                    EventBus.post(eventId, data, true)
                    return@authorize
                }
                LoginApi().login(type.name, params, retry, eventId)
            }
        }
        // The handler can tell the two stages apart only through state. While it is 0, result is
        // the authorization error. Once it is 1, result is the server's LoginData or null.
        authorizeOnce(EventBus.register(retry) { eventId: Int, result: Any?, context ->
            if (state.value == 0) {
                val e = result as Throwable
                // Reports only on attempts 1, 51, 101 and so on, because 1 % 50 == 1 and 51 % 50
                // == 1, so endless retries do not flood the reporter.
                if (++attempts % 50 == 1) {
                    ErrorReporter.report(ErrorReport("serverThirdParty_fail", "attempt=$attempts,${e.message}"))
                }
                // An id of -1 is the point where this handler stops retrying and fails, keeping
                // the LoginStatus of a LoginException when it has one.
                if (eventId != -1) {
                    TaskExecutor.schedule(3.seconds) { authorizeOnce(eventId) }
                } else if (e is LoginException) {
                    manager.loginFailed(isSwitchAccount, e.status)
                } else {
                    manager.loginFailed(isSwitchAccount)
                }
            } else {
                // After the credentials have arrived there is no further retry here: the handler
                // is dropped and the server result is final.
                context.registry.unregister(eventId)
                if (result == null) {
                    manager.loginFailed(isSwitchAccount)
                    return@register
                }
                doLoginSelfSuccess(result as LoginData, type, isSwitchAccount)
            }
        })
    }

    fun link(type: LoginType) {
        // A missing session is reported as NotReady with code 0 and never reaches the platform.
        val user = getUser() as LoginAccount? ?: run {
            EventBus.post(LifecycleEvent.Link.ordinal, 0, AdStatus.NotReady.ordinal)
            return
        }

        if (user.linkedTypes.contains(type.name)) {
            AppLogger.debug { "linked already-$type" }
            EventBus.post(LifecycleEvent.Link.ordinal, 1, AdStatus.Success.ordinal)
            return
        }

        manager.platformLogin.authorize(type) { params: Map<String, String>?, e: Throwable? ->
            if (params == null) {
                ErrorReporter.report(ErrorReport("link_serverThirdParty_fail", e?.message ?: "no error"))
                EventBus.post(LifecycleEvent.Link.ordinal, 0, AdStatus.Fail.ordinal)
                return@authorize
            }
            LoginApi().link(type.name, params) { code: Int, data: LoginData? ->
                val status = when (code) {
                    // Code 1 counts as success only if tokenStore.update applied the merged link
                    // data to the stored account.
                    1 -> if (tokenStore.update(user.uid) { LoginData.link(user, data!!) }) {
                        AdStatus.Success.ordinal
                    } else {
                        AdStatus.Fail.ordinal
                    }
                    // Code 2 ends the platform session that was just authorized and reports
                    // LinkAlready.
                    2 -> {
                        manager.platformLogin.logout(type)
                        AdStatus.LinkAlready.ordinal
                    }
                    else -> AdStatus.Fail.ordinal
                }
                // Listeners get the server code as well as the mapped status.
                EventBus.post(LifecycleEvent.Link.ordinal, code, status)
            }
        }
    }

    fun unlink(type: LoginType) {
        val user = getUser() as LoginAccount? ?: run {
            EventBus.post(LifecycleEvent.Unlink.ordinal, 0, AdStatus.NotReady.ordinal)
            return
        }

        LoginApi().unlink(type.name) { success, token ->
            if (success) {
                // The server's new token is written into the stored account; a false from update
                // turns a server success into a Fail event.
                val modify = tokenStore.update(user.uid) {
                    it.loginData.updateToken(token!!)
                    it.loginData.linked -= type.name
                }
                if (modify) {
                    EventBus.post(LifecycleEvent.Unlink.ordinal, 1, AdStatus.Success.ordinal)
                } else {
                    EventBus.post(LifecycleEvent.Unlink.ordinal, 0, AdStatus.Fail.ordinal)
                }
            } else {
                EventBus.post(LifecycleEvent.Unlink.ordinal, 0, AdStatus.Fail.ordinal)
            }
        }
    }

    private fun doLoginSelfSuccess(data: LoginData, type: LoginType, isSwitchAccount: Boolean = false) {
        // The second argument is true for every platform except guest.
        val user =
            tokenStore.save(data, type != LoginType.guest)
        // isSwitchAccount is true only for manual logins, which end the other non-guest platform
        // sessions and mark the login as manual.
        if (isSwitchAccount) {
            SdkConstants.config().loginTypes().mapNotNull { LoginType.fromString(it) }
                .filter { it != LoginType.guest && type != it }
                .forEach { manager.platformLogin.logout(it) }

            SdkConstants.userStore.onManualLogin()
        }
        // A login ends the logged-out state, so mode 3 logs in with the first platform again.
        loggedOut.value = false
        SdkConstants.userStore.setLocalLoggedOut(false)
        PlatformLogin.onLogin(data, type)
        saveUserInfo(user, type.name)
        // manager.loginSucceeded runs before the region check, so that check never delays the
        // login result.
        manager.loginSucceeded(isSwitchAccount, data.accessToken)
        TaskExecutor.runAsync {
            // Attach the account details when the user's region is not served by the current server
            val report = if (!currentServer().matchesRegion(user.regionInfo.id)) {
                LoginReport(
                    JsonObject(
                        mapOf(
                            "u" to JsonPrimitive(user.uid),
                            "n" to JsonPrimitive(user.name),
                            "p" to JsonPrimitive(user.provider),
                            "e" to JsonPrimitive(user.loginData.email),
                            "lk" to JsonPrimitive(user.loginData.linkKey)
                        )
                    ).toString()
                )
            } else {
                null
            }
            onLoginSuccess(user.uid, null, report)
        }
    }

    fun fetchToken(user: LoginAccount, retry: Int, function: (token: String?) -> Unit) {
        // A cached access token lets the callback run synchronously, with no request and no
        // handler.
        user.loginData.accessTokenOrNull()?.let {
            function(it)
            return
        }

        val eventId = EventBus.register(retry) { id: Int, data: LoginData?, _ ->
            if (data != null) {
                // The refreshed data is merged into the stored record, and the callback gets the
                // new token only if that update succeeded.
                val modify = tokenStore.update(user.uid) {
                    LoginData.refresh(it, data)
                }
                if (modify) {
                    function(data.accessToken)
                } else {
                    function(null)
                }
            } else {
                // A null result with id -1 ends the attempts. Any other id re-sends the token
                // login after 3 seconds under the same id, so the same handler gets the next
                // result.
                if (id == -1) {
                    function(null)
                } else {
                    TaskExecutor.schedule(3.seconds) {
                        LoginApi().login("token", mapOf("token" to user.loginData.token), 1, id)
                    }
                }
            }
        }
        LoginApi().login("token", mapOf("token" to user.loginData.token), 1, eventId)
    }

    private fun saveUserInfo(user: LoginAccount, plat: String) {
        val uid = user.uid
        logger.debug { "doSomethingWhenSuccess,uid=$uid,regionInfo=${user.regionInfo}" }

        // The session stores the uid, account id and token before the full user record, and the
        // plat name then becomes the manager's current login type.
        SdkConstants.userStore.saveLogin(uid, user.accountId, user.loginData.token)
        SdkConstants.userStore.saveUser(user)

        manager.setLoginType(plat)
    }
}
