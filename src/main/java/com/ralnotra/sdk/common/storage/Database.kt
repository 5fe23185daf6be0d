package com.ralnotra.sdk.common.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.TaskExecutor

/**
 * An SQLite file whose tables come from the modules' create statements. Statements run in order
 * on the "db" queue, values always bound as parameters; each call hands its outcome to fn there.
 */
class Database(name: String, private val schema: List<String>) {
    private val helper by lazy {
        object : SQLiteOpenHelper(ActivityHolder.context!!, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = schema.forEach { db.execSQL(it) }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = onCreate(db)
        }
    }
    private val queue = TaskExecutor.get("db")

    /** Runs a statement; fn gets whether it succeeded. */
    fun execute(sql: String, args: Array<out Any?>, fn: (Boolean) -> Unit) = run(fn, false) {
        helper.writableDatabase.execSQL(sql, args)
        true
    }

    /** fn gets the first row as column to value, an empty map for no rows, null on failure. */
    fun queryOne(sql: String, args: Array<out Any?>, fn: (Map<String, Any?>?) -> Unit) = run(fn, null) {
        query(sql, args, 1).firstOrNull() ?: emptyMap()
    }

    /** fn gets every row, or null on failure. */
    fun queryAll(sql: String, args: Array<out Any?>, fn: (List<Map<String, Any?>>?) -> Unit) = run(fn, null) {
        query(sql, args, Int.MAX_VALUE)
    }

    private fun <R> run(fn: (R) -> Unit, failed: R, work: () -> R) = queue.enqueue {
        val result = try {
            work()
        } catch (e: Exception) {
            ErrorReporter.report(e)
            failed
        }
        fn(result)
    }

    private fun query(sql: String, args: Array<out Any?>, limit: Int): List<Map<String, Any?>> {
        val rows = ArrayList<Map<String, Any?>>()
        helper.readableDatabase.rawQuery(sql, Array(args.size) { args[it]?.toString() }).use { c ->
            while (rows.size < limit && c.moveToNext()) {
                rows.add(c.columnNames.indices.associate { c.getColumnName(it) to value(c, it) })
            }
        }
        return rows
    }

    private fun value(c: Cursor, i: Int): Any? = when (c.getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
        Cursor.FIELD_TYPE_NULL -> null
        else -> c.getString(i)
    }
}
