package com.heytap.nearx.track.internal.storage.data

import com.heytap.baselib.database.annotation.DbFiled

/**
 * A module that has tracked in this app.
 */
data class ModuleIdData(
    var _id: Long = 0,
    @DbFiled("module_id") var moduleId: Long = 0,
    @DbFiled("create_time") var createTime: Long = 0,
    @DbFiled("update_time") var updateTime: Long = 0
)
