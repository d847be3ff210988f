// Stand-in for the baselib database (not served by any registry), over android SQLite: one table
// per bean class of the DbConfig (named after the class), an "_id" INTEGER PRIMARY KEY AUTOINCREMENT
// and one column per @DbFiled field. A query that finds no row answers null.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.baselib.database.annotation.DbFiled
import com.heytap.baselib.database.param.QueryParam
import java.lang.reflect.Field

class TapDatabase(context: Context, private val config: DbConfig) : ITapDatabase {

    val mDbHelper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, config.name, null, config.version) {
        override fun onCreate(db: SQLiteDatabase) {
            config.classes.forEach { db.execSQL(createSql(it)) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            config.classes.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.simpleName}") }
            onCreate(db)
        }
    }

    private val db: SQLiteDatabase get() = mDbHelper.writableDatabase

    fun doTransaction(callback: IDbTransactionCallback) {
        val database = db
        database.beginTransaction()
        try {
            if (callback.onTransaction(this)) {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    override fun insert(beans: List<Any>, type: ITapDatabase.InsertType) {
        val conflict = if (type == ITapDatabase.InsertType.TYPE_INSERT_REPLACE_ON_CONFLICT)
            SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
        beans.forEach { bean ->
            val values = ContentValues()
            columns(bean.javaClass).forEach { (name, field) -> putValue(values, name, field.get(bean)) }
            db.insertWithOnConflict(bean.javaClass.simpleName, null, values, conflict)
        }
    }

    override fun update(values: ContentValues, whereClause: String, clazz: Class<*>): Int =
        db.update(clazz.simpleName, values, whereClause, null)

    override fun delete(whereClause: String, clazz: Class<*>, whereArgs: Array<String>?): Int =
        db.delete(clazz.simpleName, whereClause, whereArgs)

    override fun <T> query(queryParam: QueryParam, clazz: Class<T>): List<T>? {
        val cursor = with(queryParam) {
            db.query(distinct, clazz.simpleName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
        }
        val list = ArrayList<T>()
        cursor.use {
            val fields = columns(clazz) + listOfNotNull(idField(clazz)?.let { "_id" to it })
            while (it.moveToNext()) {
                val bean = clazz.getDeclaredConstructor().newInstance()
                fields.forEach { (name, field) ->
                    val index = it.getColumnIndex(name)
                    if (index >= 0 && !it.isNull(index)) field.set(bean, readValue(it, index, field.type))
                }
                list.add(bean)
            }
        }
        return if (list.isEmpty()) null else list
    }

    fun close() {
        mDbHelper.close()
    }

    private fun createSql(clazz: Class<*>): String =
        columns(clazz).joinToString(", ", "CREATE TABLE IF NOT EXISTS ${clazz.simpleName} (_id INTEGER PRIMARY KEY AUTOINCREMENT, ", ")") { (name, field) ->
            "$name ${sqlType(field.type)}"
        }

    private fun sqlType(type: Class<*>): String = when (type) {
        String::class.java -> "TEXT"
        Double::class.javaPrimitiveType, Float::class.javaPrimitiveType, Double::class.javaObjectType, Float::class.javaObjectType -> "REAL"
        else -> "INTEGER"
    }

    private fun idField(clazz: Class<*>): Field? =
        runCatching { clazz.getDeclaredField("_id").apply { isAccessible = true } }.getOrNull()

    private fun columns(clazz: Class<*>): List<Pair<String, Field>> =
        clazz.declaredFields.mapNotNull { field ->
            field.getAnnotation(DbFiled::class.java)?.let {
                field.isAccessible = true
                it.dbColumnName.ifEmpty { field.name } to field
            }
        }

    private fun putValue(values: ContentValues, name: String, value: Any?) {
        when (value) {
            null -> values.putNull(name)
            is String -> values.put(name, value)
            is Int -> values.put(name, value)
            is Long -> values.put(name, value)
            is Boolean -> values.put(name, if (value) 1 else 0)
            is Double -> values.put(name, value)
            is Float -> values.put(name, value)
            else -> values.put(name, value.toString())
        }
    }

    private fun readValue(cursor: Cursor, index: Int, type: Class<*>): Any? = when (type) {
        String::class.java -> cursor.getString(index)
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> cursor.getInt(index)
        Long::class.javaPrimitiveType, Long::class.javaObjectType -> cursor.getLong(index)
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> cursor.getInt(index) != 0
        Double::class.javaPrimitiveType, Double::class.javaObjectType -> cursor.getDouble(index)
        Float::class.javaPrimitiveType, Float::class.javaObjectType -> cursor.getFloat(index)
        else -> cursor.getString(index)
    }
}
