/*
 * Process-wide settings written at register and read by LogHook and TrackBuildInfo; the defaults
 * apply until then, and SSOID stays null unless an ssoid is passed.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import com.heytap.nearx.track.TrackAreaCode;
import com.heytap.nearx.track.internal.common.TrackEnv;
import com.heytap.nearx.track.internal.utils.LogLevel;

/**
 * 用户配置 ，用户SSOID ,用户地区，环境变量，日志设置
 */
public class UserConfig {
    public static String SSOID;

    public static String region = "CN";

    public static TrackAreaCode areaCode = TrackAreaCode.CN;

    public static TrackEnv trackEnv = TrackEnv.RELEASE;

    public static LogLevel logLevel = LogLevel.LEVEL_NONE;
}
