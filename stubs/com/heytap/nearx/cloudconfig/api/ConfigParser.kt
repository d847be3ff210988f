// Stand-in for the cloud-config SDK's parser (not served by any registry): names the config id and
// version that a service interface reads.
package com.heytap.nearx.cloudconfig.api

interface ConfigParser {
    fun configInfo(service: Class<*>): Pair<String, Int>
}
