/*
 * Answers Dart method-channel calls for the tracking plugin. register parses its arguments into
 * the static UserConfig fields and initializes the tracking SDK; track, accumulate and the
 * durationStart/durationEnd pair build SDK events from categoryId, eventId and an optional extInfo
 * map. Commits look up their TrackContext from a moduleId passed as a numeric string. One duration
 * event is held in a field between durationStart and durationEnd, so only one can be pending, and
 * a second start discards the first. Handled methods reply with a map holding a boolean result
 * and, on failure, an errorMsg.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import android.app.Application;
import android.content.Context;

import com.heytap.nearx.track.AppModuleIdHelper;
import com.heytap.nearx.track.NearxTrackHelper;
import com.heytap.nearx.track.TrackAreaCode;
import com.heytap.nearx.track.TrackContext;
import com.heytap.nearx.track.api.gen.flutter_plugin_nearx_tracking.TrackApi_3501;
import com.heytap.nearx.track.internal.common.TrackEnv;
import com.heytap.nearx.track.internal.utils.LogLevel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 插件回调处理类 用于处理dart层调用native层的响应逻辑
 */
public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler {
    //Context上下文对象
    private final Context mContext;

    /**
     * Pending duration event: set by startDurationEvent and cleared by endDurationEvent whether or
     * not it was committed.
     */
    private TrackApi_3501.NearxDurationTrack nearXDurationTrack;

    public MethodCallHandlerImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public void onMethodCall(MethodCall call,
                             MethodChannel.Result result) {
        // Every method needs a map payload, and a null payload is rejected with an error named
        // after the method before dispatch, so an unknown method called without arguments gets
        // this error rather than notImplemented.
        Map<String, Object> arguments = (Map<String, Object>) call.arguments;
        if (arguments == null) {
            result.error(call.method, "arguments cant't be null !", null);
            return;
        }
        switch (call.method) {
            case "register":
                nearXTrackInit(mContext, arguments, result);
                break;
            case "track":
                trackEvent(arguments, result);
                break;
            case "durationStart":
                startDurationEvent(arguments, result);
                break;
            case "durationEnd":
                endDurationEvent(arguments, result);
                break;
            case "accumulate":
                accumulateEvent(arguments, result);
                break;
            default:
                //当传的method不在此方法内，则返回未实现
                result.notImplemented();
        }

    }

    /**
     * Builds an accumulate event and copies every extInfo entry onto it, then commits only when
     * moduleId is present; without moduleId the event is built but never committed and result is
     * false. moduleId must be a decimal string, e.g. "42" becomes 42L, and a non-numeric value
     * makes Long.parseLong throw NumberFormatException before any reply is sent.
     */
    private void accumulateEvent(Map<String, Object> arguments, MethodChannel.Result result) {
        String moduleId = (String) arguments.get("moduleId");
        String category = (String) arguments.get("categoryId");
        String event = (String) arguments.get("eventId");
        Map<String, Object> extinfo = (Map<String, Object>) arguments.get("extInfo");
        LogHook.getInstance().d("accumulateEvent", arguments.toString(), null);
        TrackApi_3501.NearxAccumulateTrack nearXAccumulateTrack = TrackApi_3501.NearxAccumulateTrack.obtain(category, event);
        if (extinfo != null) {
            if (extinfo.size() > 0) {
                Set<String> keys = extinfo.keySet();
                for (String key : keys) {
                    nearXAccumulateTrack.add(key, extinfo.get(key));
                }
            }
        }
        Map<String, Object> response = new HashMap<>(2);
        if (moduleId != null) {
            nearXAccumulateTrack.commit(TrackContext.get(Long.parseLong(moduleId)));
            response.put("result", true);
        } else {
            response.put("result", false);
            response.put("errorMsg", "moduleId can't be null");
        }
        result.success(response);
    }

    /**
     * Does not read moduleId, which is only needed at durationEnd; the timer starts right after
     * extInfo is copied and the reply is always result true.
     */
    private void startDurationEvent(final Map<String, Object> arguments, final MethodChannel.Result result) {
        String category = (String) arguments.get("categoryId");
        String event = (String) arguments.get("eventId");
        Map<String, Object> extinfo = (Map<String, Object>) arguments.get("extInfo");
        // An earlier event that was started but never ended is dropped here without being
        // committed.
        if (nearXDurationTrack != null) {
            nearXDurationTrack = null;
        }
        LogHook.getInstance().d("startDurationEvent", arguments.toString(), null);
        nearXDurationTrack = TrackApi_3501.NearxDurationTrack.obtain(category, event);
        if (extinfo != null) {
            if (extinfo.size() > 0) {
                Set<String> keys = extinfo.keySet();
                for (String key : keys) {
                    nearXDurationTrack.add(key, extinfo.get(key));
                }
            }
        }
        nearXDurationTrack.start();
        Map<String, Object> response = new HashMap<>(2);
        response.put("result", true);
        result.success(response);
    }

    /**
     * Calls endCommit on the pending event with the context for moduleId. If no event is pending
     * or moduleId is missing, nothing is committed and result is false. The field is cleared in
     * both branches, so a failed end still discards the pending event and a repeated durationEnd
     * finds nothing to commit.
     */
    private void endDurationEvent(Map<String, Object> arguments, MethodChannel.Result result) {
        LogHook.getInstance().d("endDurationEvent", "结束计时统计", null);
        String moduleId = (String) arguments.get("moduleId");
        Map<String, Object> response = new HashMap<>(2);
        if (nearXDurationTrack == null || moduleId == null) {
            response.put("result", false);
            response.put("errorMsg", "moduleId can't be null");
        } else {
            nearXDurationTrack.endCommit(TrackContext.get(Long.parseLong(moduleId)));
            response.put("result", true);
        }
        nearXDurationTrack = null;
        result.success(response);
    }

    /**
     * Same flow as accumulateEvent but with a plain track event: extInfo entries are added, then
     * the event is committed to the moduleId context, or result false is returned when moduleId is
     * absent.
     */
    private void trackEvent(Map<String, Object> arguments, MethodChannel.Result result) {
        String moduleId = (String) arguments.get("moduleId");
        String category = (String) arguments.get("categoryId");
        String event = (String) arguments.get("eventId");
        Map<String, Object> extinfo = (Map<String, Object>) arguments.get("extInfo");
        LogHook.getInstance().d("countEvent", arguments.toString(), null);
        TrackApi_3501.NearxTrack track = TrackApi_3501.NearxTrack.obtain(category, event);
        if (extinfo != null) {
            if (extinfo.size() > 0) {
                Set<String> keys = extinfo.keySet();
                for (String key : keys) {
                    track.add(key, extinfo.get(key));
                }
            }
        }
        Map<String, Object> response = new HashMap<>(2);
        if (moduleId != null) {
            track.commit(TrackContext.get(Long.parseLong(moduleId)));
            response.put("result", true);
        } else {
            response.put("result", false);
            response.put("errorMsg", "moduleId can't be null");
        }
        result.success(response);
    }

    /**
     * parseArgusConfig has to run first, because the builder reads UserConfig.trackEnv and
     * logLevel and TrackBuildInfo reads areaCode, region and SSOID from UserConfig. The background
     * time passed is 30 * 1000 = 30000. The cast requires the application context to be the
     * Application instance.
     */
    private void nearXTrackInit(Context context, Map<String, Object> arguments, MethodChannel.Result result) {
        parseArgusConfig(arguments);
        NearxTrackHelper.init((Application) context.getApplicationContext(),
                new NearxTrackHelper.TrackConfig.Builder()
                        .setBackgroundTime(30 * 1000)
                        .setEnv(UserConfig.trackEnv)
                        .setLogHook(LogHook.getInstance())
                        .setLogLevel(UserConfig.logLevel)
                        .build(new TrackBuildInfo(context)));
        Map<String, Object> response = new HashMap<>(2);
        response.put("result", true);
        result.success(response);
    }

    /**
     * Keys missing from the map leave the earlier moduleId, SSOID and area settings unchanged, but
     * env and logEnable are applied on every call: a missing env resets trackEnv to RELEASE, and a
     * missing logEnable throws NullPointerException when unboxed.
     */
    private void parseArgusConfig(Map<String, Object> arguments) {
        String moduleId = (String) arguments.get("moduleId");
        // 设置用户SSOID
        String ssoid = (String) arguments.get("ssoid");
        // 是否设置开启日志
        boolean logEnable = (boolean) arguments.get("logEnable");
        // 设置区域设置
        Map<String, Object> configInfo = (Map<String, Object>) arguments.get("configInfo");
        // 设置环境变量
        Object env = arguments.get("env");
        // The fallback when env is absent or of another type; it lands in the RELEASE branch
        // below.
        int enviroment = -1;

        if (moduleId != null) {
            AppModuleIdHelper.setAppModuleId(Long.parseLong(moduleId));
        }

        if (ssoid != null) {
            UserConfig.SSOID = ssoid;
        }

        if (configInfo != null) {
            String area = (String) configInfo.get("area");
            if (area != null) {
                UserConfig.region = area;
                // Only CN, EU, SA and SEA change areaCode; any other area string still becomes
                // region while areaCode keeps its earlier value.
                switch (area) {
                    case "CN":
                        UserConfig.areaCode = TrackAreaCode.CN;
                        break;
                    case "EU":
                        UserConfig.areaCode = TrackAreaCode.EU;
                        break;
                    case "SA":
                        UserConfig.areaCode = TrackAreaCode.SA;
                        break;
                    case "SEA":
                        UserConfig.areaCode = TrackAreaCode.SEA;
                        break;

                }
            }
        }

        // env is accepted as an Integer, a Double or a numeric String; a Double is truncated, e.g.
        // 1.9 becomes 1 and selects TEST, and a non-numeric String throws NumberFormatException.
        if (env instanceof Integer) {
            enviroment = (int) env;
        }
        if (env instanceof Double) {
            enviroment = ((Double) env).intValue();
        }
        if (env instanceof String) {
            enviroment = Integer.parseInt((String) env);
        }
        // Only 0 and 1 select TEST; every other value, the -1 fallback included, selects RELEASE,
        // which also stops LogHook from printing.
        switch (enviroment) {
            case 0:
            case 1:
                UserConfig.trackEnv = TrackEnv.TEST;
                break;
            default:
                UserConfig.trackEnv = TrackEnv.RELEASE;
        }

        // Sets the SDK's log level only; whether LogHook prints is decided separately by env.
        if (logEnable) {
            UserConfig.logLevel = LogLevel.LEVEL_VERBOSE;
        } else {
            UserConfig.logLevel = LogLevel.LEVEL_NONE;
        }
    }

}
