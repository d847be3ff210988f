/*
 * Maps the data levels 0 to 3 to constants, and getEnum turns a stored level back into one.
 */
package com.heytap.nearx.track.internal.cloudctrl

/**
 * 埋点表数据等级
 * **/
enum class EventLevel(
        private val level: Int) {
    REALTIME_DATA(0),
    CORE_DATA(1),
    SUB_CORE_DATA(2),
    NO_CORE_DATA(3);

    fun value(): Int {
        return level
    }

    companion object {
        // 未匹配的等级默认按 CORE_DATA 处理
        fun getEnum(level: Int): EventLevel {
            // Scans the four constants in order, returning the first matching level.
            for (i in values()) {
                if (i.level == level) {
                    return i
                }
            }
            return CORE_DATA
        }
    }
}
