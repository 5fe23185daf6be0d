/*
 * Saves game data, reads it back and asks for transfer info for a role, all as the logged-in
 * guest. The info is checked field by field against the backend's transfer reply.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_UnityPlugin
import com.ralnotra.sdk.SdkTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** What transferSave keeps, transferLoad gives back; the transfer info is the user's and role's. */
class TransferJobTest : SdkTest() {
    @Test
    fun saveLoadAndInfo() {
        val uid = JSONObject(login().data).getString("uid")
        assertEquals(1, call { Flow998_UnityPlugin.transferSave("{\"lv\":3}", it) }.ret)
        assertEquals("{\"lv\":3}", call { Flow998_UnityPlugin.transferLoad(it) }.data)
        val info = JSONObject(call { Flow998_UnityPlugin.getTransferInfo("r7", "Ann", 0, it) }.data)
        assertEquals(listOf(uid, "r7", "Ann"), listOf(info["uid"], info["role_id"], info["role_name"]))
        // The backend's code is the first 12 hex characters of a SHA-1, uppercased, and it stays
        // the same until force is sent.
        assertEquals(12, info.getString("code").length)
    }
}
