package com.heytap.nearx.track.internal.cloudctrl.dao

import com.heytap.nearx.cloudconfig.observable.Observable

/** One key/value of the SDK settings config. */
data class GlobalConfig(var key: String = "", var value: String = "")

/** An event's level (EventLevel value) for the module's event-rule config. */
data class EventRuleConfig(var eventType: String = "", var eventId: String = "", var eventLevel: Int = 0)

/** A blacklisted event; operationBlackList names the carriers it is dropped for (empty: all). */
data class EventBlackConfig(var eventType: String = "", var eventId: String = "", var operationBlackList: String = "")

/** A visual whitelist entry: a view's operation and the event it stands for. */
data class WhiteListEntity(
    var viewId: String = "",
    var operationId: String = "",
    var eventId: String = "",
    var eventType: String = "",
    var extend: String = ""
)

interface ISDKConfigService {
    fun getGlobalConfigList(defaultConfig: List<GlobalConfig>): Observable<List<GlobalConfig>>
}

interface IEventRuleConfigService {
    fun getEventRuleConfigList(defaultConfig: List<EventRuleConfig>): Observable<List<EventRuleConfig>>
}

interface IEventBlackConfigService {
    fun getEventBlackConfigList(defaultConfig: List<EventBlackConfig>): Observable<List<EventBlackConfig>>
}

interface IWhiteListService {
    fun getWhiteConfig(query: Map<String, String>): Observable<List<WhiteListEntity>>
}
