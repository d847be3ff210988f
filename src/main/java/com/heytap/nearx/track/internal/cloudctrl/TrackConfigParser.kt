/*
 * Holds a config parser together with the service interfaces it resolves, and returns both
 * unchanged through getters.
 */
package com.heytap.nearx.track.internal.cloudctrl

import com.heytap.nearx.cloudconfig.api.ConfigParser

internal class TrackConfigParser(
    private val parser: ConfigParser,
    private val service: Array<Class<*>>
) {

    fun getParser() : ConfigParser {
        return parser
    }
    fun getService() : Array<Class<*>> {
        return service
    }

}
