/*
 * Ordered throttling levels; each level carries an int code that is stored in the cache and mapped
 * back by getEnum.
 */
package com.heytap.nearx.track.internal.common.troublectrl

enum class HealthLevel private constructor(private val level: Int) {
    HEALTH(0), LIGHT(1), SERIOUS(2), BLOCK(3);

    /**
     * Lowercase label taken from the code; any unmatched code gives "health".
     */
    fun healthName():String = when(level) {
        1-> "light"
        2-> "serious"
        3-> "block"
        else -> "health"
    }

    fun value(): Int {
        return level
    }

    companion object {

        /**
         * Unknown codes fall back to HEALTH, which means no throttling.
         */
        fun getEnum(level: Int): HealthLevel {
            for (healthLevel in values()) {
                if (healthLevel.level == level) {
                    return healthLevel
                }
            }
            return HEALTH
        }
    }
}
