// Stand-in for the heytap common log level (not served by any registry), as the cloud-config
// builder takes it.
package com.heytap.common

enum class LogLevel { LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE }
