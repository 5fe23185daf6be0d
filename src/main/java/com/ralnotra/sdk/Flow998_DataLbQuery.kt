/*
 * Holds one leaderboard page for Unity; toString goes through encode, which writes each Item under
 * "list" in list order, beside the user's own rank.
 */
package com.ralnotra.sdk

import org.json.JSONArray
import org.json.JSONObject

/** A leaderboard page: the ranks around the user and the user's own rank (-1 when unranked). */
data class Flow998_DataLbQuery(val rank: Int, val list: List<Item>) {
    data class Item(
        val rank: Int,
        val uid: String,
        val name: String,
        val photo: String,
        val country: String,
        val score: Long,
    )

    override fun toString(): String = encode(this)

    companion object {
        @JvmStatic
        fun encode(data: Flow998_DataLbQuery): String {
            val list = JSONArray()
            data.list.forEach {
                list.put(
                    JSONObject().put("rank", it.rank).put("uid", it.uid).put("name", it.name)
                        .put("photo", it.photo).put("country", it.country).put("score", it.score)
                )
            }
            // The top-level rank is the user's own rank, so an unranked user with an empty page
            // gives {"rank":-1,"list":[]}.
            return JSONObject().put("rank", data.rank).put("list", list).toString()
        }
    }
}
