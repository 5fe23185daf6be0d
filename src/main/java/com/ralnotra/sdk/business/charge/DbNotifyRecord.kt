/*
 * Keeps one row per order in notify_record, where status 0 means not yet confirmed by the server
 * and 1 means sent. Every call runs through Database callbacks and passes its outcome to fn.
 * createTable only appends the schema statement for the caller to run.
 */
package com.ralnotra.sdk.business.charge

import com.ralnotra.sdk.common.storage.Database

class DbNotifyRecord(
    private val db: Database
) : NotifyStore {

    override fun insertRecord(
        orderSn: String,
        fn: (Boolean) -> Unit
    ) {
        // "insert or ignore" keeps an existing row, so finishing an already sent order again does
        // not reset it to 0.
        val sql = "insert or ignore into notify_record(order_sn, status) values(?, 0)"
        db.execute(sql, arrayOf(orderSn), fn)
    }

    override fun exists(
        orderSn: String,
        fn: (Boolean) -> Unit
    ) {
        val sql = "select order_sn from notify_record where order_sn = ?"
        // True for any existing row, whatever its status.
        db.queryOne(sql, arrayOf(orderSn)) { row ->
            fn(!row.isNullOrEmpty())
        }
    }

    override fun loadUnsent(fn: (List<String>?) -> Unit) {
        val sql = "select order_sn from notify_record where status = 0"
        db.queryAll(sql, arrayOf()) { rows ->
            when {
                // A null result passes on as null, which NotifyDispatcher treats as a failed load.
                rows == null -> fn(null)
                rows.isEmpty() -> fn(listOf())
                else -> {
                    val orders = mutableListOf<String>()
                    for (row in rows) {
                        val order = row["order_sn"]?.toString()
                        // Rows with a missing or empty order_sn are dropped.
                        if (!order.isNullOrEmpty()) {
                            orders.add(order)
                        }
                    }
                    fn(orders)
                }
            }
        }
    }

    override fun markSent(orderSn: String, fn: (Boolean) -> Unit) {
        // "replace" sets status 1 and creates the row if it was missing.
        val sql = "replace into notify_record(order_sn, status) values(?, 1)"
        db.execute(sql, arrayOf(orderSn), fn)
    }

    companion object {
        @JvmStatic
        fun createTable(sqls: MutableList<String>) {
            val sql = "create table if not exists notify_record(order_sn text primary key,status integer)"
            sqls.add(sql)
        }
    }
}
