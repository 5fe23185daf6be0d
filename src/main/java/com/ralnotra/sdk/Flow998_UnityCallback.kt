package com.ralnotra.sdk

/** How the SDK answers Unity: a result code (1 success), the status's name and the data as text. */
interface Flow998_UnityCallback {
    fun onFinish(ret: Int, msg: String, data: String)
}
