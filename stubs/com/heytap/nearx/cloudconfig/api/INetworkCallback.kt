// Stand-in for the cloud-config SDK's network callback (not served by any registry): asked before
// each fetch; false skips it.
package com.heytap.nearx.cloudconfig.api

interface INetworkCallback {
    fun isNetworkAvailable(): Boolean
}
