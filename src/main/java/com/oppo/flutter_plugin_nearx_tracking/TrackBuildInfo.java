/*
 * Gives the tracking SDK device and user identity. Area code, region and SSOID are read from
 * UserConfig on each call, client and local IDs come from ClientIdUtils, and open IDs come from
 * StdIDSDK, which the constructor initializes.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import android.content.Context;

import com.heytap.baselib.utils.ClientIdUtils;
import com.heytap.nearx.track.ApkBuildInfo;
import com.heytap.nearx.track.OpenId;
import com.heytap.nearx.track.TrackAreaCode;
import com.oplus.stdid.sdk.StdIDSDK;

public class TrackBuildInfo implements ApkBuildInfo {

    private OpenId openId = null;
    private final Context mContext;

    public TrackBuildInfo(Context context) {
        this.mContext = context;
        StdIDSDK.init(mContext);
    }

    @Override
    public TrackAreaCode getAreaCode() {
        return UserConfig.areaCode;
    }

    @Override
    public String getClientId() {
        return ClientIdUtils.INSTANCE.getClientId(mContext);
    }

    @Override
    public String getLocalIdFromSD() {
        return ClientIdUtils.INSTANCE.buildIdMap(mContext).get("localId");
    }

    @Override
    public OpenId getOpenId() {
        // The OpenId is built once and cached. When StdIDSDK reports no support, fixed literal
        // strings are used for all three parts, and support is not checked again after caching.
        boolean isSupport = StdIDSDK.isSupported;
        if (openId == null) {
            String guid = isSupport ? StdIDSDK.getGUID(mContext) : "123";
            String duid = isSupport ? StdIDSDK.getDUID(mContext) : "456";
            String ouid = isSupport ? StdIDSDK.getOUID(mContext) : "789";
            openId = new OpenId(guid, duid, ouid);
        }
        return openId;
    }

    @Override
    public String getRegion() {
        return UserConfig.region;
    }

    @Override
    public String getSSOID() {
        return UserConfig.SSOID;
    }
}
