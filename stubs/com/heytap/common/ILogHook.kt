// Stand-in for the heytap common log hook (not served by any registry): the cloud-config stand-in
// hands each of its log lines to it; true means the hook consumed the line.
package com.heytap.common

interface ILogHook {
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?): Boolean
}
