// Stand-in for the baselib database's interface (not served by any registry): rows are beans whose
// @DbFiled fields are the columns of a table named after the bean class.
package com.heytap.baselib.database

import android.content.ContentValues
import com.heytap.baselib.database.param.QueryParam

interface ITapDatabase {
    enum class InsertType { TYPE_INSERT_IGNORE_ON_CONFLICT, TYPE_INSERT_REPLACE_ON_CONFLICT }

    fun insert(beans: List<Any>, type: InsertType)

    fun update(values: ContentValues, whereClause: String, clazz: Class<*>): Int

    fun delete(whereClause: String, clazz: Class<*>, whereArgs: Array<String>? = null): Int

    fun <T> query(queryParam: QueryParam, clazz: Class<T>): List<T>?
}
