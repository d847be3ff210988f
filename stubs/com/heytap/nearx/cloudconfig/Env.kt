// Stand-in for the cloud-config SDK's environment (not served by any registry).
package com.heytap.nearx.cloudconfig

enum class Env { RELEASE, TEST }
