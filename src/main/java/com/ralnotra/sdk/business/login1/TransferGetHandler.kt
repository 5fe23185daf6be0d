package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_TransferInfoOptions
import com.ralnotra.sdk.business.AdStatus
import com.ralnotra.sdk.business.LifecycleEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandlerContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Account transfer: the server computes the transfer info from the user and role, and keeps the
 * data saved for a transfer until it is loaded. Results go out on each call's event.
 */
object TransferGetHandler {

    fun getTransferInfo(options: Flow998_TransferInfoOptions) {
        val params = mapOf(
            "role_id" to options.roleId,
            "role_name" to options.roleName,
            "force" to if (options.force) "1" else "0",
        )
        LoginApi().call("/sdk/user1/transfer", params, 1) { ret, content ->
            reply(LifecycleEvent.TransferGet.ordinal, ret, content?.toString())
        }
    }

    fun callTransferSave(type: Int, data: String, ctx: EventHandlerContext) {
        LoginApi().call("/sdk/user1/transfer_save", mapOf("data" to data), 1) { ret, _ ->
            reply(type, ret, null)
        }
    }

    fun callTransferLoad(type: Int, data: Any?, ctx: EventHandlerContext) {
        LoginApi().call("/sdk/user1/transfer_load", emptyMap(), 1) { ret, content ->
            reply(type, ret, (content?.get("data") as? JsonPrimitive)?.contentOrNull ?: "")
        }
    }

    private fun reply(type: Int, ret: Int, data: String?) {
        if (ret == 1) {
            EventBus.post(type, 1, AdStatus.Success.ordinal, data)
        } else {
            EventBus.post(type, 0, AdStatus.Fail.ordinal)
        }
    }
}
