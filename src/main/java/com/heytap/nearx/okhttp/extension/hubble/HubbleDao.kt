/*
 * Keeps one row of Hubble route counters per key in a SQLite table whose columns come from
 * HubbleEntity's fields by reflection. updateHubbleEntity merges the new entity into the stored
 * row and then replaces the row. getDataBase builds the single instance lazily, once a context is
 * known.
 */
package com.heytap.nearx.okhttp.extension.hubble

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager

/**
 * Hubble 线路统计的数据库, 每个 key 一行, 更新时累加计数与耗时, 最大/最小耗时取极值
 */
class HubbleDao private constructor(context: Context, private val logger: Logger) :
    SQLiteOpenHelper(context, "hubble.db", null, 1) {

    private val fields = HubbleEntity::class.java.declaredFields.filter { !it.isSynthetic }
        .onEach { it.isAccessible = true }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(fields.joinToString(",", "CREATE TABLE $TABLE(", ")") {
            // String fields become TEXT and all other fields INTEGER, and the field named key is
            // the primary key.
            it.name + (if (it.type == String::class.java) " TEXT" else " INTEGER") + (if (it.name == "key") " PRIMARY KEY" else "")
        })
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    fun updateHubbleEntity(entity: HubbleEntity) {
        try {
            val db = writableDatabase
            val values = ContentValues()
            db.query(TABLE, null, "key=?", arrayOf(entity.key), null, null, null).use { c ->
                val exists = c.moveToFirst()
                fields.forEach {
                    val value = it.get(entity)
                    if (value !is Number) {
                        values.put(it.name, value as String)
                        return@forEach
                    }
                    val now = value.toLong()
                    // A missing row counts as 0 for every numeric field.
                    val old = if (exists) c.getLong(c.getColumnIndexOrThrow(it.name)) else 0L
                    // Fields ending in _max_tm keep the larger value, fields ending in _min_tm the
                    // smaller nonzero one, and all other numbers add up, so 3 on top of a stored 5
                    // becomes 8.
                    values.put(it.name, when {
                        it.name.endsWith("_max_tm") -> maxOf(now, old)
                        // Zeros count as unset: new 30 with old 0 gives 30, new 20 with old 50
                        // gives 20, and both 0 gives 0.
                        it.name.endsWith("_min_tm") -> listOf(now, old).filter { v -> v > 0 }.minOrNull() ?: 0L
                        else -> now + old
                    })
                }
            }
            // Replaces the row with the same key, or inserts it.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            // A failure is logged and that update is dropped.
            logger.error(HubbleCache.TAG, "HubbleDao: updateHubbleEntity ${e.message}")
        }
    }

    companion object {
        const val TABLE = "hubble"

        @Volatile
        private var instance: HubbleDao? = null

        fun getDataBase(logger: Logger): HubbleDao? = instance ?: synchronized(this) {
            // Gives null and builds nothing while WeakNetDetectManager has no context; a later
            // call tries again.
            instance ?: WeakNetDetectManager.getInstance(logger).context?.let {
                HubbleDao(it, logger).also { dao -> instance = dao }
            }
        }
    }
}
