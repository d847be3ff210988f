/*
 * Inspects the device's active network through ConnectivityManager and TelephonyManager and
 * reports it three ways: as connected or not, as a coarse NONE/MOBILE/WIFI code used for usage
 * checks, and as a label such as "WIFI" or "4G". The coarse code comes from getConnectedType,
 * which matches the active network's type name. The label comes from getNetworkType, which reads
 * the raw telephony code and folds it through getNetworkClassByType. isNetworkConnected and
 * getNetworkType log exceptions and answer false or "UNKNOWN", and a null context makes the
 * is-checks log and answer false. No state is kept between calls.
 */
package com.heytap.nearx.track.internal.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager

import androidx.annotation.IntDef

import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger

object NetworkUtil {

    /**
     * Compared case-insensitively with the active network's type name in getConnectedType;
     * NAME_WIFI is also the label getNetworkType returns for Wi-Fi.
     */
    private const val NAME_WIFI = "WIFI"
    private const val NAME_MOBILE = "MOBILE"

    /**
     * Internal class codes produced by getNetworkClassByType and turned into labels in
     * getNetworkType; any code not matched there becomes "UNKNOWN".
     */
    private const val NETWORK_CLASS_UNKNOWN = 0 //下层网络类型未知
    private const val NETWORK_CLASS_2_G = 1 //下层网络类型2G
    private const val NETWORK_CLASS_3_G = 2 //下层网络类型3G
    private const val NETWORK_CLASS_4_G = 3 //下层网络类型4G
    private const val NETWORK_CLASS_5_G = 4  //下层网络类型5G

    private const val TAG = "NetworkUtil"

    /**
     * Raw codes matched against the value read from TelephonyManager.networkType.
     */
    private const val NETWORK_TYPE_UNKNOWN = 0 //无法探测到具体5G/4G/3G/2G
    private const val NETWORK_TYPE_GPRS = 0x01 //GPRS 2.5G(2G)

    private const val NETWORK_TYPE_EDGE = 0x02 //EDGE 2.75G(2G)
    private const val NETWORK_TYPE_UMTS = 0x03 //UMTS 3G
    private const val NETWORK_TYPE_CDMA = 0x04 //CDMA 2G
    private const val NETWORK_TYPE_EVDO_0 = 0x05 //EVDO CDMA2000 3G
    private const val NETWORK_TYPE_EVDO_A = 0x06 //EVDO CDMA2000 3G
    private const val NETWORK_TYPE_1XRTT = 0x07 //CDMA 1xRTT 2G
    private const val NETWORK_TYPE_HSDPA = 0x08 //HSDPA 3G
    private const val NETWORK_TYPE_HSUPA = 0x09 //HSUPA 3G
    private const val NETWORK_TYPE_HSPA = 0x0a //HSPA 3G

    private const val NETWORK_TYPE_IDEN = 0x0b //iDen 2G
    private const val NETWORK_TYPE_EVDO_B = 0x0c //EVDO CDMA2000 3G
    private const val NETWORK_TYPE_LTE = 0x0d //LTE 4G
    private const val NETWORK_TYPE_EHRPD = 0x0e //EHRPD Evolved HRPD
    private const val NETWORK_TYPE_HSPAP = 0x0f //HSPAP 3G
    /**
     * Marker stored by getNetworkType for a Wi-Fi connection; being negative it cannot match the
     * positive telephony codes above, and getNetworkClassByType maps it to NETWORK_CLASS_WIFI,
     * which holds the same value.
     */
    private const val NETWORK_TYPE_WIFI = -0x65
    private const val NETWORK_CLASS_WIFI = -0x65 //WIFI
    private const val NETWORK_TYPE_NR = 0x14   //5G

    /**
     * Registers the receiver for connectivity-change broadcasts on the application from
     * GlobalConfigHelper, but only on Android N and later; on older versions the call does nothing
     * and the receiver hears no changes.
     */
    fun registerNetConnectListener(receiver: BroadcastReceiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GlobalConfigHelper.application.registerReceiver(receiver,
                IntentFilter().apply {
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                })
        }
    }

    /**
     * 当前网络是否连接
     */
    fun isNetworkConnected(context: Context): Boolean {
        // A missing ConnectivityManager, no active network, or any exception all end in false; an
        // active network counts if it is either available or connected.
        try {
            val connectivity =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

            if (connectivity != null) {
                val activeNetwork = connectivity.activeNetworkInfo
                if (activeNetwork != null) {
                    return activeNetwork.isAvailable || activeNetwork.isConnected
                }
            }
        } catch (e: Exception) {
            logger.e(TAG, "isNetworkConnected exception")
        }
        return false
    }

    /**
     * A null context is logged and answers false; otherwise true only when getConnectedType sees
     * the active network's type name as WIFI.
     */
    fun isWifiNetwork(context: Context?): Boolean {
        when {
            null == context -> logger.e(TAG, "isWifiNetwork, context is null, return it.")
            NetworkType.NETWORK_TYPE_WIFI == getConnectedType(context) -> return true
        }
        return false
    }

    /**
     * Same path as isWifiNetwork, but true only for a type name of MOBILE.
     */
    fun isMobileNetwork(context: Context?): Boolean {
        when {
            null == context -> logger.e(
                TAG,
                "isMobileNetwork, context is null, return it."
            )
            NetworkType.NETWORK_TYPE_MOBILE == getConnectedType(context) -> return true
        }
        return false
    }

    /**
     * Relies on NetworkType ordering NONE < MOBILE < WIFI: requiring MOBILE accepts mobile or
     * Wi-Fi, requiring WIFI accepts only Wi-Fi, and requiring NONE accepts any non-null context
     * even with no network. Example: on mobile (1) with requiredNetworkType WIFI (2), 1 >= 2 fails
     * and the result is false. A null context gives false.
     */
    fun isNetworkUsageEnable(context: Context?, requiredNetworkType: Int): Boolean {
        when {
            null == context -> logger.e(
                TAG,
                "isNetworkUsageEnable, context is null." + "return it. requiredNetworkType = $requiredNetworkType"
            )
            getConnectedType(context) >= requiredNetworkType -> return true
        }
        return false
    }

    fun getNetworkType(context: Context): String {
        if (isNetworkConnected(context)) {   //有网络
            // Stays 0 for network types other than Wi-Fi and mobile, and when any lookup below
            // throws, so the result is then "UNKNOWN".
            var netTypeInternal = 0
            try {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeInfo = connectivityManager.activeNetworkInfo

                val activeNetworkType = activeInfo?.type

                if (activeNetworkType != null && activeNetworkType == ConnectivityManager.TYPE_WIFI) {
                    netTypeInternal = NETWORK_TYPE_WIFI
                } else if (activeNetworkType != null && activeNetworkType == ConnectivityManager.TYPE_MOBILE) {
                    val telephonyManager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // Raw telephony code, e.g. 0x0d for LTE, which getNetworkClassByType maps to
                    // NETWORK_CLASS_4_G and the when below labels "4G".
                    netTypeInternal = telephonyManager.networkType
                }
            } catch (e: Exception) {
                logger.e(TAG, "getNetworkType error=[${e.getStackMsg()}]")
            }

            netTypeInternal = getNetworkClassByType(netTypeInternal)

            return when (netTypeInternal) {
                NETWORK_CLASS_WIFI -> NAME_WIFI
                NETWORK_CLASS_2_G -> "2G"
                NETWORK_CLASS_3_G -> "3G"
                NETWORK_CLASS_4_G -> "4G"
                NETWORK_CLASS_5_G -> "5G"
                else -> "UNKNOWN"
            }
        }
        return "UNKNOWN"
    }


    /**
     * Classifies by the active network's type name only, without checking isConnected; names other
     * than WIFI or MOBILE, a null manager or no active network leave NETWORK_TYPE_NONE.
     */
    private fun getConnectedType(context: Context?): Int {
        var type = NetworkType.NETWORK_TYPE_NONE
        if (context != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = manager?.activeNetworkInfo
            if (null != info) {
                val inetName = info.typeName
                if (NAME_WIFI.equals(inetName, ignoreCase = true)) {
                    type = NetworkType.NETWORK_TYPE_WIFI
                } else if (NAME_MOBILE.equals(inetName, ignoreCase = true)) {
                    type = NetworkType.NETWORK_TYPE_MOBILE
                }
            }
        }
        return type
    }


    /**
     * Folds raw telephony codes into generation classes; codes not listed, including 0, fall to
     * NETWORK_CLASS_UNKNOWN.
     */
    private fun getNetworkClassByType(networkType: Int): Int {
        return when (networkType) {
            NETWORK_TYPE_NR -> NETWORK_CLASS_5_G
            NETWORK_TYPE_LTE -> NETWORK_CLASS_4_G
            NETWORK_TYPE_UMTS, NETWORK_TYPE_EVDO_0, NETWORK_TYPE_EVDO_A, NETWORK_TYPE_HSDPA, NETWORK_TYPE_HSUPA, NETWORK_TYPE_HSPA, NETWORK_TYPE_EVDO_B, NETWORK_TYPE_EHRPD, NETWORK_TYPE_HSPAP -> NETWORK_CLASS_3_G
            NETWORK_TYPE_GPRS, NETWORK_TYPE_EDGE, NETWORK_TYPE_CDMA, NETWORK_TYPE_1XRTT, NETWORK_TYPE_IDEN -> NETWORK_CLASS_2_G
            NETWORK_TYPE_WIFI -> NETWORK_CLASS_WIFI
            else -> NETWORK_CLASS_UNKNOWN
        }
    }

    /**
     * The values are compared numerically in isNetworkUsageEnable, so their order NONE < MOBILE <
     * WIFI matters; SOURCE retention keeps the annotation out of the compiled classes, so it only
     * guides source checks.
     */
    @IntDef(NetworkType.NETWORK_TYPE_NONE, NetworkType.NETWORK_TYPE_MOBILE, NetworkType.NETWORK_TYPE_WIFI)
    @Retention(AnnotationRetention.SOURCE)
    annotation class NetworkType {
        companion object {
            /**
             * 没有网络
             */
            const val NETWORK_TYPE_NONE = 0

            /**
             * 移动网络
             */
            const val NETWORK_TYPE_MOBILE = 1

            /**
             * Wifi网络
             */
            const val NETWORK_TYPE_WIFI = 2
        }
    }
}
