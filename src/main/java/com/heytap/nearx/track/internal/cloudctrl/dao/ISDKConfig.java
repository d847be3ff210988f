/*
 * Most settings are read directly as numbers or strings. The upload host and the trouble config
 * are delivered later through a TimeoutObserver.
 */
package com.heytap.nearx.track.internal.cloudctrl.dao;

import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService;
import com.heytap.nearx.track.internal.common.TimeoutObserver;
import com.heytap.nearx.track.internal.common.troublectrl.HealthLevel;

/**
 * The SDK's cloud-controlled settings: upload host, thresholds, retention and trouble limits.
 */
public interface ISDKConfig {
    void getUploadHost(TimeoutObserver<String> callback);

    long getUploadIntervalTime();

    int getUploadIntervalCount();

    long getAccumulateIntervalTime();

    int getAccumulateIntervalCount();

    long getClearNotCoreTimeout();

    long getAccountIntervalTime();

    /**
     * The trouble config is asked for one HealthLevel at a time, so each level can carry its own
     * limits.
     */
    void getTroubleConfig(HealthLevel level, TimeoutObserver<SDKConfigService.TroubleConfig> callback);

    long getCWRTime();

    int getExpirationDate();

    String getSecretKey();

    long getSecretKeyID();
}
