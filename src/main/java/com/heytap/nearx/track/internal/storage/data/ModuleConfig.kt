package com.heytap.nearx.track.internal.storage.data

import com.heytap.baselib.database.annotation.DbFiled

/**
 * A module's own upload url, channel and extra head/event properties.
 */
data class ModuleConfig(
    var _id: Long = 0,
    @DbFiled("module_id") var moduleId: Long = 0,
    @DbFiled("url") var url: String = "",
    @DbFiled("channel") var channel: String = "",
    @DbFiled("head_property") var headProperty: String = "",
    @DbFiled("event_property") var eventProperty: String = ""
)
