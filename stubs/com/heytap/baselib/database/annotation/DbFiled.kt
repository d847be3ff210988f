// Stand-in for the baselib database's column annotation (not served by any registry): marks a bean
// field as a table column; the column name is dbColumnName, else the field name.
package com.heytap.baselib.database.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbFiled(val dbColumnName: String = "")
