package com.ralnotra.sdk.business.login1

import android.content.Context
import android.telephony.TelephonyManager
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.executor.TaskExecutor

/** Supplies the device facts a user info request carries. */
class Dispatcher {
    companion object {
        /** [fn] gets "1" when the device has a ready SIM card, else "0", on the main thread. */
        fun dispatch(fn: (simFlag: String) -> Unit) {
            TaskExecutor.execute {
                val tm = ActivityHolder.currentActivity?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                fn(if (tm?.simState == TelephonyManager.SIM_STATE_READY) "1" else "0")
            }
        }
    }
}
