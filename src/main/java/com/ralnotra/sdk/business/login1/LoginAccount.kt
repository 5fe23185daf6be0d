/*
 * Wraps a LoginData as a LoginSession, reading name, token, user id, info and session data from
 * it; setInfo discards its argument.
 */
package com.ralnotra.sdk.business.login1

open class LoginAccount(private val data: LoginData) : LoginSession {

    override fun getName(): String = data.name

    override fun getToken(): String = data.token

    override fun getUserId(): String = data.userId

    override fun setInfo(info: UserInfo) {
    }

    override fun toSessionData(): SessionData = data.toSessionData()

    override fun getRoles(): List<String> = data.roles.let {
        if (it.isEmpty()) {
            emptyList()
        } else {
            // An empty roles string gives an empty list, not a list holding one empty string;
            // "a,b" gives ["a", "b"].
            it.split(',')
        }
    }

    override fun getInfo(): UserInfo = this.data.info!!

    fun getData(): LoginData {
        return data
    }
}
