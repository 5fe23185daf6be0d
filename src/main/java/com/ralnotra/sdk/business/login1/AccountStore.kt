package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.StorageKeys
import com.ralnotra.sdk.business.sdkStorage
import com.ralnotra.sdk.common.storage.Storage
import com.ralnotra.sdk.common.DeviceInfo
import kotlinx.atomicfu.atomic

/**
 * The logged-in user of this run, as login, charge and ads read it (SdkConstants.loginSession,
 * userStore, userSession, account). Nobody is logged in until a login of this run succeeds.
 */
class AccountStore private constructor() {
    @Volatile private var uid: String? = null
    @Volatile private var accountId: String? = null
    @Volatile private var loginType: String? = null
    @Volatile private var account: LoginAccount? = null
    @Volatile private var info: UserInfo? = null

    /** The session token; the server's user info may renew it. */
    val sessionToken = atomic("")

    /** The session stands only while its account is still stored (a logout removes it). */
    fun loadUserData() {
        val stored = PlatformLogin.tokenStore().get()
        if (uid != null && stored?.uid != uid && !localMode()) resetUser()
    }

    fun isLoggedIn(): Boolean = uid != null
    fun getUid(): String? = uid
    fun uid(): String? = uid
    fun userId(): String? = uid
    fun currentUid(): String? = uid
    fun getSession(): String? = sessionToken.value.ifEmpty { null }
    fun getUuid(): String? = accountId
    fun getLoginType(): String? = loginType
    fun getUserName(): String? = account?.name
    fun getRegInfo(): SessionData? = account?.toSessionData()
    fun account(): LoginAccount? = account

    /** The user's country from the server's user info. */
    fun locale(): String? = info?.country?.ifEmpty { null }

    fun saveLogin(uid: String, accountId: String, token: String) {
        if (uid != this.uid) info = null
        this.uid = uid
        this.accountId = accountId
        sessionToken.value = token
    }

    fun saveUser(user: LoginAccount) {
        account = user
    }

    fun setLoginType(type: String) {
        loginType = type
    }

    /** A login the user chose ends the logged-out state for the next start. */
    fun onManualLogin() {
        Storage.sdkStorage().putBoolean(StorageKeys.LOGGED_OUT, false)
    }

    fun resetUser() {
        uid = null
        accountId = null
        loginType = null
        account = null
        info = null
        sessionToken.value = ""
    }

    /** True when the user of [uid] is no longer the session's. */
    fun checkUid(uid: String): Boolean = uid != this.uid

    fun setInfo(uid: String, info: UserInfo) {
        if (checkUid(uid)) return
        this.info = info
        account?.loginData?.info = info
    }

    fun localLoggedOut(): Boolean = Storage.sdkStorage().getBoolean(StorageKeys.LOGGED_OUT)

    fun setLocalLoggedOut(value: Boolean) {
        Storage.sdkStorage().putBoolean(StorageKeys.LOGGED_OUT, value)
    }

    private fun localMode() = LoginManager.instance.getLogicHandler() is LogoutLogicHandler

    companion object {
        val instance = AccountStore()
    }
}

/** The device as a user (SdkConstants.getUserInfo()): its id and the analytics app id. */
class DeviceUser private constructor() : LoginUser {
    val userId: String get() = DeviceInfo.deviceId()

    override fun getUid(): String = userId

    fun saveFaid(faid: String) {
        Storage.sdkStorage().putString(KEY_FAID, faid)
    }

    companion object {
        private const val KEY_FAID = "faid"
        val instance = DeviceUser()
    }
}
