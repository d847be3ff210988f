/*
 * A one-shot gate. Callers of checkAndBlock wait until releaseBlock is called or until timeout
 * milliseconds pass. After either event the shared isNeedBlock flag is false, and every later call
 * returns at once.
 */
package com.heytap.nearx.track.internal.common

import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.lockAndNotifyAll
import com.heytap.nearx.track.internal.extension.waitMillis
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The timeout is in milliseconds; name is used only in log messages.
 */
class LockController(private val name: String = "", private val timeout: Long = 3000) {

  private val isNeedBlock = AtomicBoolean(true)

  private val lock: Any = Any()

  fun checkAndBlock() {
    if (isNeedBlock.get()) {
      logger.w(TAG, "${System.currentTimeMillis()}: ${name}锁控制加锁, currentThread = ${Thread.currentThread().name}")
      synchronized(lock) {
        // Checked again under the lock, so a release that came after the first check is not missed.
        if (isNeedBlock.get()) lock.waitMillis(timeout)
      }
      logger.w(TAG, "${System.currentTimeMillis()}: ${name}锁控制解锁, currentThread = ${Thread.currentThread().name}")
      // Cleared even when the wait ended by timeout, so no later caller waits again.
      isNeedBlock.set(false)
    }
  }

  fun releaseBlock() {
    logger.w(TAG, "${System.currentTimeMillis()}: ${name}锁控制释放锁")
    // Set before notifying, so a thread that enters the synchronized block after the notify sees
    // false and skips the wait.
    isNeedBlock.set(false)
    lock.lockAndNotifyAll()
  }

  companion object {
    const val TAG = "LockController"
  }

}
