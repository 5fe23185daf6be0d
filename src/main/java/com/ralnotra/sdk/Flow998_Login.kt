package com.ralnotra.sdk

import com.ralnotra.sdk.business.login1.LoginType

/** Lets the host show its own login buttons instead of the SDK's login dialog. */
object Flow998_Login {
    interface Callback {
        /** Returns true when the host shows the buttons itself and calls [fn] with the choice. */
        fun showLoginButtons(types: List<LoginType>, fn: (type: LoginType?, close: Boolean) -> Unit): Boolean
    }

    @Volatile
    private var callback: Callback? = null

    @JvmStatic
    fun getCallback(): Callback? = callback

    @JvmStatic
    fun setCallback(cb: Callback?) {
        callback = cb
    }
}
