/*
 * Groups fixed values shared across the tracking code: request result codes, header field keys,
 * encoded brand and property strings, time spans in milliseconds, cloud-control id templates,
 * default event ids and log tags for analysis. All are compile-time constants except
 * ThreeBrandBase64Code, whose values are computed at run time. The time spans are built from one
 * minute, 60_000 ms, with the last factor a Long literal. For example, TIME_1_MONTH is 30*24*60 =
 * 43200 as an Int, times 60_000L = 2,592,000,000, which is above Int.MAX_VALUE (2,147,483,647), so
 * the Long suffix is what keeps it from overflowing.
 */
package com.heytap.nearx.track.internal.common

import com.heytap.nearx.track.internal.extension.base64Decode

/**
 * Acts only as a namespace: members are reached through their nested objects, as in
 * Constants.Time.TIME_1_WEEK or Constants.AutoTestTag.CLEAR_DATA.
 */
interface Constants {

  /**
   * Codes that request results are compared against; SUCCESS and HTTP_BAD_REQUEST carry the
   * standard HTTP status numbers.
   */
  object RequestCode {
    const val HTTP_BAD_REQUEST = 400
    const val CLIENT_ERROR = 1000
    const val SUCCESS = 200
    const val TROUBLE_CODE = 460

  }
  object TrackSecretMsg {
    const val TOKEN_SIGN = "YOUR_TOKEN_SIGN"
  }

  /**
   * Every key starts with a literal dollar sign, written as \$ so that Kotlin does not read it as
   * the start of a string template.
   */
  object HeadFields {
    /**
     * 任务上报时间
     */
    const val POST_TIME = "\$postTime"

    /**
     * 客户端id
     */
    const val CLIENT_ID = "\$clientId"

    /**
     * 包名
     */
    const val APP_PACKAGE = "\$appPackage"

    /**
     * appUuid
     */
    const val APP_UUID = "\$appUuid"

    /**
     *appName
     */
    const val APP_NAME = "\$appName"

    /**
     * appVersion
     */
    const val APP_VERSION = "\$appVersion"


    /**
     * sdkPackageName
     */
    const val SDK_PACKAGE_NAME = "\$sdkPackageName"

    /**
     * sdkVersion
     */
    const val SDK_VERSION = "\$sdkVersion"

    /**
     * 操作系统发行版
     */
    const val OS_VERSION = "\$osVersion"

    /**
     *android版本
     */
    const val ANDROID_VERSION = "\$androidVersion"

    /**
     *rom版本
     */
    const val ROM_VERSION = "\$romVersion"

    /**
     *手机型号
     */
    const val MODEL = "\$model"

    /**
     *品牌
     */
    const val BRAND = "\$brand"

    /**
     *运营商
     */
    const val CARRIER = "\$carrier"

    /**
     *平台
     */
    const val PLATFORM = "\$platform"

    /**
     *多用户id
     */
    const val MULTI_USER_ID = "\$multiUserId"

    /**
     * guid
     */
    const val GUID = "\$guid"

    /**
     * 用户id
     */
    const val OUID = "\$ouid"

    /**
     * 设备唯一id
     */
    const val DUID = "\$duid"

    /**
     * 本地id（通用）
     */
    const val LOCAL_ID = "\$localId"

    /**
     * 模块id
     */
    const val MODULE_ID = "\$moduleId"

    /**
     * ssoid
     */
    const val SSOID = "\$ssoid"

    /**
     * 手机设备版本
     */
    const val DEVICE_VERSION = "\$device_version"

    /**
     * 手机设备类型
     */
    const val DEVICE_TYPE = "\$device_type"
    /**
     * 渠道
     */
    const val CHANNEL = "\$channel"

    /**
     * access
     */
    const val ACCESS = "\$access"
    /**
     * 地域（国家代码）
     */
    const val REGION = "\$region"

    /**
     * 扩展字段
     */
    const val EXTRA_INFO = "\$extraInfo"

    /**
     * 头部扩展字段
     */
    const val HEAD_EXT_FIELD = "\$headExtField"

  }

  /**
   * These are val, not const, because base64Decode runs at run time; each value is decoded once,
   * when the object is first accessed.
   */
  object ThreeBrandBase64Code {
    val BRAND_O = "T1BQTw==".base64Decode()

    val BRAND_ONE = "T25lUGx1cw==".base64Decode()

    val BRAND_R = "cmVhbG1l".base64Decode()

    val ROM_VERSION = "cm8uYnVpbGQudmVyc2lvbi5vcHBvcm9t".base64Decode()

    val IS_EUROPE_PROPERTIES = "b3Bwby5kY3MuZW5hYmxlLmFub255bW91cw==".base64Decode()

    val IS_WX_PROPERTIES = "b3Bwby52ZXJzaW9uLmV4cA==".base64Decode()

    val REGION_MASK_PROPERTIES = "cm8ub3Bwby5yZWdpb25tYXJr".base64Decode()

    val REGION_PROPERTIES = "cGVyc2lzdC5zeXMub3Bwby5yZWdpb24=".base64Decode()

    val ONE_LABEL_PROPERTIES = "Y29tLm9uZXBsdXMubW9iaWxlcGhvbmU=".base64Decode()

    /**
     * Built from the same encoded text as ONE_LABEL_PROPERTIES, so both fields hold equal values.
     */
    val ONE_PARAM_SERVICE_PROPERTIES = "Y29tLm9uZXBsdXMubW9iaWxlcGhvbmU=".base64Decode()
  }

  //Time
  object Time {
    /**
     * 5分钟
     */
    const val TIME_5_MIN = 5 * 60_000L

    /**
     * 3分钟
     */
    const val TIME_3_MIN = 3 * 60_000L

    /**
     * 半个小时
     */
    const val TIME_30_MIN = 30 * 60_000L

    /**
     * 一小时
     */
    const val TIME_1_HOUR = 60 * 60_000L

    /**
     * 一分钟
     */
    const val TIME_1_MIN = 60_000L

    /**
     * 两小时
     */
    const val TIME_2_HOUR = 2 * 60 * 60_000L

    /**
     * 一天
     */
    const val TIME_1_DAY = 24 * 60 * 60_000L

    /**
     * 一周
     */
    const val TIME_1_WEEK = 7 * 24 * 60 * 60_000L

    /**
     * 一个月
     */
    const val TIME_1_MONTH = 30 * 24 * 60 * 60_000L
  }

  //Track
  object Track {

    /**
     * 无效模块id
     */
    const val INVALID_MODULE_ID = 0L
  }

  /**
   * The %s placeholders are filled by String.format-style formatting, e.g. format(BLACK_MODULE_ID,
   * "42") gives "BUSINESS_42_BanList".
   */
  object CloudControl{
    const val BLACK_MODULE_ID = "BUSINESS_%s_BanList"

    const val WHITE_MODULE_ID = "BUSINESS_%s_WHITE"
    const val RULE_MODULE_ID = "BUSINESS_%s_EventRule"
    const val PRODUCT_ID_PREFIX = "compass_"

    /**
     * Equal to PRODUCT_ID_PREFIX followed by %s, so any formatted product id starts with that
     * prefix.
     */
    const val PRODUCT_ID = "compass_%s"
  }

  /**
   * Each event id below is EVENT_TYPE followed by an underscore and a two-digit suffix, from 00 to
   * 04.
   */
  object DefaultEvent {
    const val EVENT_TYPE = "01_0000"
    const val EVENT_ID_ACCOUNT = "01_0000_02"
    const val EVENT_ID_EXCEPTION = "01_0000_01"
    const val EVENT_ID_CLIENT_START = "01_0000_00"
    const val EVENT_ID_SERVER_TROUBLE = "01_0000_03"
    const val EVENT_ID_CLIENT_EXIT = "01_0000_04"
  }


  //TestTag
  object AutoTestTag {
    /**
     * Tags passed to printLogForAnalysis to label log lines; OverdueDataHelper uses CLEAR_DATA and
     * CLEAR_NOT_CORE_DATA this way.
     */
    const val TRACK_RECORD = "TrackRecord"
    const val TRACK_COUNT = "TrackCount"
    const val GOTO_BACKGROUND = "GotoBackground"
    const val TRACK_PROCESS_DATA = "ProcessData"
    const val TRACK_ACCOUNT = "TrackAccount"
    const val GATEWAY_UPDATE = "GatewayUpdate"
    const val CLEAR_DATA = "ClearData"
    const val CLEAR_NOT_CORE_DATA = "ClearNotCoreData"
    const val DATA_FILTER_LIST = "DataFilterList"
    const val DATA_FILTER_BLACKLIST = "DataFilterBlackList"
    const val REQUEST_NET = "RequestNet"
    const val TRACK_UPLOAD = "TrackUpload"
    const val REALTIME_DATA_RECEIVER = "RealTimeDataReceiver"
    const val UPLOAD_TASK_START = "UploadTaskStart"
    const val HEALTH_CHECKER = "HealthChecker"
  }


}
