package com.ralnotra.sdk.business.login1

/** The sign-in types; their names are the settings' login_types and the server's type names. */
enum class LoginType {
    fb, gg, huawei, guest;

    companion object {
        /** A settings name, exactly as listed. */
        fun fromString(name: String?): LoginType? = entries.firstOrNull { it.name == name }

        /** A caller's type name, where case and spaces do not matter. */
        fun parse(name: String): LoginType? = fromString(name.trim().lowercase())
    }
}

/** A user a login can resume. */
interface LoginUser {
    fun getUid(): String?
}

/** A stored account of the server login. */
interface UserSession : LoginUser

/** The account as the session reads it. */
interface LoginSession : UserSession {
    fun getName(): String
    fun getToken(): String
    fun getUserId(): String
    fun setInfo(info: UserInfo)
    fun toSessionData(): SessionData
    fun getRoles(): List<String>
    fun getInfo(): UserInfo
    override fun getUid(): String? = getUserId()
}

/** Registration facts for the login analytics; flag 1 marks a user registered by this login. */
class SessionData(val regTime: Long, val isNewUser: Boolean?, val skipRegTime: Boolean) {
    fun hasFlag(flag: Int): Boolean = (if (isNewUser == true) 1 else 0) and flag != 0
}

/** What the server's user info says of the user's place. */
data class UserInfo(val apiRegion: String?, val country: String?)

/** The region whose server keeps the account. */
data class RegionInfo(val id: String)

val LoginAccount.loginData: LoginData get() = getData()
val LoginAccount.uid: String get() = getUserId()
val LoginAccount.name: String get() = getName()
val LoginAccount.accountId: String get() = getData().accountId
val LoginAccount.linkedTypes: List<String> get() = getData().linked
val LoginAccount.regionInfo: RegionInfo get() = RegionInfo(getData().region)
/** The type the account was made with: guest until a platform login stored it. */
val LoginAccount.provider: String get() = if (getData().bound) getData().type else LoginType.guest.name
