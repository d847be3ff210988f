// Stand-in for the baselib database's query parameters (not served by any registry): the arguments
// of SQLiteDatabase.query, in that order.
package com.heytap.baselib.database.param

class QueryParam(
    val distinct: Boolean = false,
    val columns: Array<String>? = null,
    val selection: String? = null,
    val selectionArgs: Array<String>? = null,
    val groupBy: String? = null,
    val having: String? = null,
    val orderBy: String? = null,
    val limit: String? = null
)
