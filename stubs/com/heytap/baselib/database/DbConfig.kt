// Stand-in for the baselib database's configuration (not served by any registry): file name,
// schema version and the bean classes whose @DbFiled fields make the tables.
package com.heytap.baselib.database

class DbConfig(val name: String, val version: Int, val classes: Array<Class<*>>)
