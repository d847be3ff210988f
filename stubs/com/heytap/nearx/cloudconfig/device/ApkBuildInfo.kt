// Stand-in for the cloud-config SDK's build info (not served by any registry): the region sent
// with each fetch.
package com.heytap.nearx.cloudconfig.device

class ApkBuildInfo(val region: String = "")
