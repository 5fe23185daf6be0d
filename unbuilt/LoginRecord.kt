/*
 * Holds a minimal login session made of a user id, timestamp and auto-login flag, with empty name,
 * token and roles. Setting info immediately persists the record to user storage under
 * ConfigStore.key as a caret-joined string.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ConfigStore
import com.ralnotra.sdk.business.userStorage
import com.ralnotra.sdk.common.storage.Storage

class LoginRecord(
    private val userId: String,
    private val timestamp: Long,
    private val autoLogin: Boolean,
) : LoginSession {

    private var info: UserInfo? = null

    override fun getName(): String = ""

    override fun getToken(): String = ""

    override fun getUserId(): String = userId

    override fun setInfo(info: UserInfo) {
        this.info = info
        saveRecord()
    }

    override fun toSessionData(): SessionData {
        return SessionData(timestamp, true, autoLogin)
    }

    override fun getRoles(): List<String> = emptyList()

    override fun getInfo(): UserInfo = this.info ?: UserInfo(null, null)

    fun saveRecord() {
        Storage.userStorage().putString(ConfigStore.key, toString())
    }

    override fun toString(): String {
        val info = info
        val name = info?.name ?: ""
        val avatar = info?.avatar ?: ""
        // E.g. timestamp 100, user id u1 and no info give "100^u1^^"; a caret inside name or
        // avatar is not escaped.
        return "$timestamp^$userId^$name^$avatar"
    }
}
