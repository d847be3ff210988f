// Stand-in for the heytap test-environment hosts (not served by any registry): the cloud-config
// host of the TEST environment, read from the application's manifest meta-data
// "com.heytap.env.CLOUD_CONFIG_HOST" (a setting that points at this machine).
package com.heytap.env

import com.heytap.nearx.cloudconfig.CloudConfigCtrl

object TestEnv {
    @JvmStatic
    fun cloudConfigUrl(): String = CloudConfigCtrl.metaData("com.heytap.env.CLOUD_CONFIG_HOST")
        ?: throw IllegalStateException("no com.heytap.env.CLOUD_CONFIG_HOST meta-data")
}
