// Stand-in for the cloud-config SDK's area hosts (not served by any registry): the area codes, the
// host interface a caller implements, and areaUrl, which reads the config URL from the
// application's manifest meta-data "com.heytap.nearx.cloudconfig.URL" (a setting that points at
// this machine).
package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl

enum class AreaCode { CN, SEA, EU, SA }

interface AreaHost {
    fun onAttach(cloudConfig: CloudConfigCtrl)

    fun getConfigUpdateUrl(): String
}

fun areaUrl(areaCode: AreaCode): String =
    CloudConfigCtrl.metaData("com.heytap.nearx.cloudconfig.URL_${areaCode.name}")
        ?: CloudConfigCtrl.metaData("com.heytap.nearx.cloudconfig.URL") ?: ""
