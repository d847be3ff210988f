/*
 * Gathers device, OS, brand, app and network identifiers for the tracking SDK into one singleton.
 * It reads them from Build fields, system properties through SystemPropertyReflect, the package
 * manager and GlobalConfigHelper. Plain vals are computed once, in declaration order, when the
 * object is first touched; package values and appUuid are lazy; clientId, SSOID, region, operation
 * and the open-id values are getters that are read again on every access. hardware must be
 * declared before platForm, and the three brand flags before phoneBrand, because the later values
 * read the earlier ones.
 */
package com.heytap.nearx.track.internal.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.heytap.nearx.cloudconfig.device.SystemPropertyReflect
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.storage.SharePreHelper
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object PhoneMsgUtil {

    private const val TAG = "PhoneMsgUtil"

    private const val STATISTICS_PLATFORM_MTK = 1

    private const val STATISTICS_PLATFORM_QUALCOMM = 2

    /**
     * Captured once at object initialization; every package manager, user manager and telephony
     * lookup below uses this instance.
     */
    private val context = GlobalConfigHelper.application

    /**
     * Accepts a whole string that starts with two letters, each M or T, followed by up to ten
     * alphanumerics, e.g. "MT6765" matches while "QCOM" or "SDM845" do not.
     */
    private val MTK_PATTERN = Pattern.compile("^[MT]{2}[a-zA-Z0-9]{0,10}$")

    /**
     * 获取设备机型.
     */
    val model = if (Build.MODEL.isNotEmpty()) {
        Build.MODEL.uppercase()
    } else {
        logger.w(TAG, "No MODEL.")
        "0"
    }

    /**
     * 获取设备主板型号
     */
    val board = if (Build.BOARD.isNotEmpty()) {
        Build.BOARD.uppercase()
    } else {
        logger.w(TAG, "No BOARD.")
        ""
    }


    /**
     * 获取平台
     */
    val hardware = if (Build.HARDWARE.isNotEmpty()) {
        Build.HARDWARE.uppercase()
    } else {
        logger.w(TAG, "No HARDWARE INFO.")
        "0"
    }

    /**
     *
     * 获取平台体系
     */
    val platForm = when {
        "QCOM" == hardware -> STATISTICS_PLATFORM_QUALCOMM
        // hardware is already uppercased, and its "0" fallback matches neither branch, so it
        // yields platform 0.
        MTK_PATTERN.matcher(hardware).find() -> STATISTICS_PLATFORM_MTK
        else -> 0
    }

    /**
     * 获取SDK版本
     */
    val androidSDKVersion = Build.VERSION.SDK_INT

    /**
     * 获取系统版本
     */
    val osVersion: String? =
        SystemPropertyReflect.get(Constants.ThreeBrandBase64Code.ROM_VERSION)?.let {
            // This let only runs when the property exists; if SystemPropertyReflect returns null,
            // osVersion stays null and Build.VERSION.RELEASE is never used. An empty or "0"
            // property falls back to the uppercased release string.
            if (TextUtils.isEmpty(it) || "0".equals(it, true)) {
                if (Build.VERSION.RELEASE.isNotEmpty()) {
                    Build.VERSION.RELEASE.uppercase()
                } else {
                    logger.w(TAG, "No OS VERSION.")
                    "0"
                }
            } else it
        }


    /**
     * 获取ROM版本
     */
    val romVersion: String = SystemPropertyReflect.get("ro.build.display.id", "")


    /**
     * 获取Android版本
     */
    val androidVersion = Build.VERSION.RELEASE

    private val buildBrand = Build.BRAND

    private val subBrand = SystemPropertyReflect.get("ro.product.brand.sub", "")

    val isBrandO = !TextUtils.isEmpty(buildBrand) &&
        buildBrand.equals(Constants.ThreeBrandBase64Code.BRAND_O, true)

    /**
     * True when either the sub-brand property or Build.BRAND matches, compared ignoring case.
     */
    val isBrandR = (!TextUtils.isEmpty(subBrand) &&
        subBrand.equals(Constants.ThreeBrandBase64Code.BRAND_R, true)) ||
        (!TextUtils.isEmpty(buildBrand) &&
            buildBrand.equals(Constants.ThreeBrandBase64Code.BRAND_R, true))

    val isBrandOne = if (!TextUtils.isEmpty(buildBrand) && buildBrand.equals(
            Constants.ThreeBrandBase64Code.BRAND_ONE,
            true
        )
    ) {
        true
    } else {
        // Only reached when Build.BRAND is not the ONE brand; the feature check needs API 24 or
        // later, and any exception is logged and treated as false.
        runCatching {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.packageManager.hasSystemFeature(
                Constants.ThreeBrandBase64Code.ONE_LABEL_PROPERTIES
            )
        }.getOrElse {
            logger.e(
                TAG,
                "hasSystemFeature error = [" + (it.getStackMsg()) + "]"
            )
            false
        }
    }

    /**
     * Precedence is One, then R, then O, so a device matching several flags reports the first;
     * otherwise the raw Build.BRAND is kept.
     */
    val phoneBrand = when {
        isBrandOne -> Constants.ThreeBrandBase64Code.BRAND_ONE
        isBrandR -> Constants.ThreeBrandBase64Code.BRAND_R
        isBrandO -> Constants.ThreeBrandBase64Code.BRAND_O
        else -> buildBrand
    }

    /**
     * 获取 AndroidId
     */
    val androidId: String? =
        Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    val versionCode by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode is narrowed with toInt, which keeps only its low 32 bits.
                    longVersionCode.toInt()
                } else {
                    versionCode
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            logger.e(TAG, e.getStackMsg())
            0
        }
    }

    val versionName by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            logger.e(TAG, e.getStackMsg())
            ""
        }
    }

    val appName by lazy {
        try {
            context.packageManager.let {
                it.getPackageInfo(context.packageName, 0).applicationInfo!!.loadLabel(it)
                    .toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            logger.e(TAG, e.getStackMsg())
            ""
        }
    }

    val localId = GlobalConfigHelper.apkBuildInfo.localIdFromSD

    /**
     * The first read in a process returns the stored "app_uuid", or creates a random UUID and
     * saves it, so later launches reuse the same value.
     */
    val appUuid by lazy {
        SharePreHelper.getTrackSp().getString("app_uuid", null)
            ?: UUID.randomUUID().toString().also {
                SharePreHelper.getTrackSp().apply("app_uuid", it)
            }
    }

    val multiDeviceSn by lazy {
        try {
            (context.getSystemService(Context.USER_SERVICE) as? UserManager)?.let {
                // Serial number of the current user profile; a missing UserManager or any
                // exception gives an empty string.
                it.getSerialNumberForUser(Process.myUserHandle()).toString()
            } ?: ""
        } catch (e: Exception) {
            logger.e(TAG, e.getStackMsg())
            ""
        }
    }

    val sn = SystemPropertyReflect.get("ro.serialno") ?: ""

    val clientId
        get() = GlobalConfigHelper.apkBuildInfo.clientId

    val SSOID
        get() = GlobalConfigHelper.apkBuildInfo.SSOID

    /**
     * Trimmed configured region; a blank value falls back to the locale country, e.g. "  " becomes
     * "" and then something like "CN" from the system locale.
     */
    val region: String
        get() = GlobalConfigHelper.apkBuildInfo.region.trim().let {
            if (TextUtils.isEmpty(it)) getRegionCode() else it
        }

    /**
     * API 24 and later take the first entry of the locale list; older versions use the single
     * deprecated locale field.
     */
    fun getRegionCode() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        GlobalConfigHelper.application.resources.let {
            val configuration = it.configuration
            configuration.locales[0].country
        }
    } else {
        GlobalConfigHelper.application.resources.let {
            val configuration = it.configuration
            configuration.locale.country
        }
    }

    @SuppressLint("MissingPermission")
    private fun getOperator(context: Context): String {
        return try {
            if (context.packageManager.checkPermission(
                    Manifest.permission.READ_PHONE_STATE,
                    context.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                telephonyManager?.networkOperatorName ?: ""
            } else {
                ""
            }
        } catch (e: Exception) {
            logger.e(TAG, e.getStackMsg())
            ""
        }
    }

    fun getOperatorId(context: Context): Int {
        // Lowercases the carrier name with the default locale before matching, e.g. "China Mobile"
        // becomes "china mobile" and maps to 0; an empty or unknown name maps to 99.
        return when (getOperator(context).lowercase(Locale.getDefault())) {
            "china net", "chinanet", "中国电信" -> 2
            "chinaunicom", "china unicom", "中国联通" -> 1
            "chinamobile", "china mobile", "cmcc", "中国移动" -> 0
            else -> 99
        }
    }

    @get:SuppressLint("HardwareIds", "MissingPermission")
    val operation: String
        get() = runCatching {
            if (context.packageManager.checkPermission(
                    Manifest.permission.READ_PHONE_STATE,
                    context.packageName
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                telephonyManager?.networkOperator ?: ""
            } else {
                ""
            }
        }.getOrElse {
                logger.e(TAG, "operation obtain error=[" + (it.getStackMsg()) + "]")
                ""
            }


    /**
     * These three getters return null whenever apkBuildInfo has no openId.
     */
    val OUID: String?
        get() = GlobalConfigHelper.apkBuildInfo.openId?.oaid

    val DUID: String?
        get() = GlobalConfigHelper.apkBuildInfo.openId?.vaid

    val GUID: String?
        get() = GlobalConfigHelper.apkBuildInfo.openId?.udid
}
