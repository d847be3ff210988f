/*
 * Gathers extension helpers for the tracking code. They dispatch work to the shared executor or a
 * main-thread handler, wrap monitor wait and notify, and log through the global logger. They also
 * close resources, gzip strings, decode Base64, run AES encryption and build SHA-256 hex digests.
 * Two properties read the network switch and the user unlock state. The state they share is
 * GlobalConfigHelper's executor, logger and application, together with mainHandler and
 * lastShowCtaToastTime. Most encoding helpers catch failures and return an empty value, null or a
 * fallback instead of throwing.
 */
package com.heytap.nearx.track.internal.extension

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Base64
import android.util.Log
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.utils.Logger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

private const val TAG = "TrackExt"

/**
 * 在 io 线程池中执行
 *
 * @param runnable 可执行函数体
 */
internal fun executeIO(runnable: () -> Unit) = GlobalConfigHelper.executor.execute(runnable)

internal fun executeIO(runnable: Runnable) = GlobalConfigHelper.executor.execute(runnable)

/**
 * 主线程 handler
 */
internal val mainHandler: Handler = Handler(Looper.getMainLooper())

/**
 * 执行主线程
 *
 * @param delayTime 延时，默认 0S
 * @param runnable 可执行函数体
 */
internal fun executeUI(
    delayTime: Long = 0L,
    runnable: () -> Unit
) =
    mainHandler.postDelayed(runnable, delayTime)

/**
 * 是否在主线程中
 *
 * @return true 如果是在主线程，否则 false
 */
val isMainThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

/**
 * 提供在 UI 或 IO线程安全执行的方法
 *
 * @param isUiThread 是否是 UI 线程
 * @param runnable 可执行函数体
 */
internal fun execute(isUiThread: Boolean, runnable: () -> Unit) {
    // The choice depends on the target and the current thread. UI work already on the main thread
    // runs inline and is posted otherwise. Background work called from the main thread goes to the
    // executor, but from any other thread it runs inline and blocks the caller.
    if (isUiThread) {
        if (isMainThread) {
            runnable()
        } else {
            mainHandler.post(runnable)
        }
    } else {
        if (isMainThread) {
            GlobalConfigHelper.executor.execute(runnable)
        } else {
            runnable()
        }
    }
}

/**
 * 提供 Any 对象 wait 的方法
 *
 *@param timeout wait 时间
 */
internal fun Any.waitMillis(timeout: Long) {
    // Object.wait(0) would wait with no time limit until notified, so a zero or negative timeout
    // returns at once instead.
    if (timeout > 0) {
        (this as Object).wait(timeout)
    }
}

/**
 * 同步锁，提供 Any 对象 wait 的方法
 *
 *@param ms wait 时间
 */
internal fun Any.lockAndWaitMillis(ms: Long) {
    // wait needs this object's monitor and throws IllegalMonitorStateException without it. It
    // pairs with lockAndNotifyAll called on the same object.
    synchronized(this) {
        waitMillis(ms)
    }
}

/**
 * 提供 Any 对象 notifyAll 的方法
 */
internal fun Any.notifyAll() {
    (this as Object).notifyAll()
}

/**
 * 同步锁，提供 Any 对象 notifyAll 的方法
 */
internal fun Any.lockAndNotifyAll() {
    // Wakes every thread blocked in lockAndWaitMillis on this same object.
    synchronized(this) {
        notifyAll()
    }
}

/**
 * 提供日志分析方法，接收者为日志信息
 *
 * @param tag 日志 tag
 * @param obj 参数
 */
internal fun String.printLogForAnalysis(tag: String, vararg obj: Any? = arrayOf()) {
    // The receiver string is the message, and null is passed as the third argument of Logger.d.
    logger.d(tag, this, null, *obj)
}

/**
 * 提供日志使用的属性
 */
internal val logger: Logger
    get() = GlobalConfigHelper.logger

/**
 * tryUse 是 Closeable 的实例对象扩展方法，在使用完 Closeable 对象后，自动回收；
 * block 执行异常时关闭对象并返回 null
 */
inline fun <T : Closeable?, R> T.tryUse(block: (T) -> R): R? {
    // On an exception the resource is closed, any close error is swallowed and null is returned,
    // so null can mean failure or a block that returned null. On success close runs outside the
    // try, so a close failure propagates.
    var result: R? = null
    try {
        result = block(this)
    } catch (e: Throwable) {
        try {
            this?.close()
        } catch (ignore: Throwable) {
        }
        return null
    }
    this?.close()
    return result
}

/**
 * UTF-8 字节化，然后再进行 GZIP 压缩
 *
 * @return
 */
internal fun String.compress(): ByteArray {
    if (this.isEmpty()) {
        return "".toByteArray(UTF_8)
    }
    val outputStream = ByteArrayOutputStream()
    // Closing the GZIP stream through tryUse writes the gzip trailer, and outputStream is read
    // only after that. The input is copied in chunks of up to 1024 bytes.
    GZIPOutputStream(outputStream).tryUse { gzip ->
        ByteArrayInputStream(this.toByteArray(UTF_8)).tryUse { input ->
            val buf = ByteArray(1024)
            while (true) {
                val len = input.read(buf)
                if (len <= 0) {
                    break
                }
                gzip.write(buf, 0, len)
                gzip.flush()
            }
        }
    }
    return outputStream.toByteArray()
}

/**
 * 使用 DEFAULT 模式进行 Base64 解码
 */
internal fun String.base64Decode(): String {
    if (this.isEmpty()) {
        return ""
    }
    var result = ""
    try {
        // Malformed Base64 throws IllegalArgumentException, which is logged, and the result stays
        // an empty string.
        val bytes = Base64.decode(this, Base64.DEFAULT)
        result = String(bytes, StandardCharsets.UTF_8)
    } catch (e: Exception) {
        logger.e(TAG, e.getStackMsg())
    }
    return result
}

/**
 * 提供字节数组对象进行 AES 加密方法
 *
 * @param psw 密码
 */
internal fun ByteArray.getAES(psw: String): ByteArray? {
    // An empty password or empty data gives an empty array, which differs from the null returned
    // when the cipher fails.
    if ((psw.isEmpty()) || this.isEmpty()) {
        return ByteArray(0)
    }
    try {
        val cipher =
            Cipher.getInstance("AES/CBC/PKCS5Padding")
        val pswBytes = psw.toByteArray(UTF_8)
        // The key is the password's UTF-8 bytes, zero-padded or truncated to 16 bytes. For
        // example, "abc" gives 3 bytes followed by 13 zeros, and a 20-byte password keeps only its
        // first 16 bytes.
        val secretKey = ByteArray(16)
        for (i in pswBytes.indices) {
            if (i >= 16) {
                break
            }
            secretKey[i] = pswBytes[i]
        }
        val key = SecretKeySpec(secretKey, "AES")
        // The IV is built from the same 16 key bytes.
        val iv =
            IvParameterSpec(secretKey)
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)
        // PKCS5 padding rounds the output up to the next multiple of 16, so 5 input bytes give 16
        // and 16 bytes give 32.
        return cipher.doFinal(this@getAES)
    } catch (e: Exception) {
        logger.e(TAG, "getAES， ${e.getStackMsg()}")
    }
    return null
}

/**
 * SHA-256 算法
 */
internal fun String.getSha256(): String {
    if (this.isEmpty()) {
        return ""
    }

    return try {
        this.toByteArray(UTF_8).getSha256()
    } catch (ignore: Exception) {
        ""
    }
}

/**
 * SHA-256 算法
 */
internal fun ByteArray.getSha256(): String {
    if (this.isEmpty()) {
        return ""
    }
    try {
        val instance = MessageDigest.getInstance("SHA-256")
        instance.update(this)
        val bytes = instance.digest()
        return convertToHexString(bytes)
    } catch (e: Exception) {
    }
    // If SHA-256 is unavailable, this returns the decimal String.hashCode of the data decoded as
    // UTF-8, not a hex digest.
    return String(this, UTF_8).hashCode().toString()
}

private fun convertToHexString(data: ByteArray): String {
    var result = ""
    for (i in data.indices) {
        // Bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a leading zero so
        // each byte yields two characters; 0x0A becomes "0a" and a 32-byte digest becomes 64
        // characters.
        var value = data[i].toInt()
        if (value < 0) {
            value += 256
        }
        if (value < 16) {
            result += "0"
        }
        result += Integer.toHexString(value)
    }
    return result
}

/**
 * Throwable 异常信息打印方法
 *
 * @return
 */
internal fun Throwable.getStackMsg(): String {
    return Log.getStackTraceString(this)
}

/**
 * @return
 */
internal fun JSONObject.toStringFormat(): String {
    // An object with no keys gives an empty string rather than "{}".
    return if (this.length() == 0) {
        ""
    } else {
        this.toString()
    }
}

/**
 * Holds the time of the last switch-closed warning, which isCtaOpen uses to throttle that log.
 */
internal var lastShowCtaToastTime = 0L

// 网络请求（CTA）开关是否打开
val isCtaOpen: Boolean
    get() {
        // The switch value is returned unchanged. The warning log is only a side effect, emitted
        // at most once per 20 ms.
        val open = GlobalConfigHelper.isNetRequestEnable()
        // 开关关闭，且距上次提示超过 20 毫秒，则在控制台中提示
        if (!open && System.currentTimeMillis() - lastShowCtaToastTime > 20) {
            //更新时间
            lastShowCtaToastTime = System.currentTimeMillis()
            logger.e(TAG, "The cta switch was closed, don't allow request net!")
        }
        return open
    }

/**
 * 当前用户是否已解锁
 *
 */
val isUserUnlocked: Boolean
    get() {
        // API levels up to and including N are treated as unlocked without querying UserManager.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            //Android N 及以下版本，直接视为已解锁
            return true
        }
        // A null UserManager also counts as unlocked.
        val userManager =
            GlobalConfigHelper.application.getSystemService(
                UserManager::class.java
            )
        //兼容 UserManager 为空的情况
        return userManager?.isUserUnlocked ?: true
    }
