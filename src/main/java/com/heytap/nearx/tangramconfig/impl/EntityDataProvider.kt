/*
 * Each query opens the versioned database read-only, builds a WHERE clause with bound values, and
 * maps each row to a ConfigBean of column name to string value.
 */
package com.heytap.nearx.tangramconfig.impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.tangramconfig.bean.ConfigBean
import com.heytap.nearx.tangramconfig.bean.ConfigTrace
import com.heytap.nearx.tangramconfig.bean.QueryParams
import com.heytap.nearx.tangramconfig.convert.EntityBeanProvider

/**
 * Type-1 config: a SQLite database whose table "config" holds text columns data1..data100. Queries read the
 * database of the trace's current version, filtering with `=` on [QueryParams.queryMap] and `LIKE` on [QueryParams.likeMap].
 */
class EntityDataProvider<T : Any>(context: Context, trace: ConfigTrace) :
    StoredConfigProvider<T>(trace), EntityBeanProvider {

    override fun query(params: QueryParams): Iterable<ConfigBean> {
        val file = configFile()
        // Returns an empty list until a version is stored, or when the file is missing.
        if (trace.version <= 0 || !file.exists()) return emptyList()
        val like = params.likeMap.orEmpty()
        // Keys are written into the clause and values bound as arguments; for example, queryMap
        // {data1: a} and likeMap {data2: %b%} give "data1 = ? AND data2 LIKE ?" with args [a,
        // %b%].
        val selection = (params.queryMap.keys.map { "$it = ?" } + like.keys.map { "$it LIKE ?" }).joinToString(" AND ")
        val args = (params.queryMap.values + like.values).toTypedArray()
        // use closes the database and the cursor even when reading throws.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.query(TABLE, null, selection.ifEmpty { null }, args, null, null, null).use { cursor ->
                val rows = ArrayList<ConfigBean>()
                while (cursor.moveToNext()) {
                    // NULL cells become empty strings, so every column name is always present in
                    // the bean.
                    rows.add(ConfigBean(cursor.columnNames.indices.associate { cursor.getColumnName(it) to (cursor.getString(it) ?: "") }))
                }
                return rows
            }
        }
    }

    private companion object {
        const val TABLE = "config"
    }
}
