package com.quick.jsbridge.control;

import android.webkit.WebView;

import com.quick.jsbridge.bridge.Callback;

import java.util.Collections;
import java.util.Map;

/**
 * Events the native side raises on its own (nav bar clicks, page results, picked media...). A page
 * registers for an event by its name; the event goes to the port kept for that name.
 */
public class AutoCallbackEvent {
    private final WebView wv;
    private final Map<String, String> portMap;

    public AutoCallbackEvent(WebView wv, Map<String, String> portMap) {
        this.wv = wv;
        this.portMap = portMap;
    }

    public boolean isRegist(String key) {
        return portMap.containsKey(key);
    }

    /**
     * Sends data to the port registered under key; nothing happens when no page registered it.
     */
    public void callback(String key, Object data) {
        String port = portMap.get(key);
        if (port != null) {
            new Callback(wv, port).applySuccess(data);
        }
    }

    public void onClickBack() {
        callback("OnClickBack", null);
    }

    public void onClickNbBack() {
        callback("OnClickNbBack", null);
    }

    public void onClickNbLeft() {
        callback("OnClickNbLeft", null);
    }

    public void onClickNbRight(int index) {
        callback("OnClickNbRight", Collections.singletonMap("which", index));
    }

    public void onClickNbTitle(int index) {
        callback("OnClickNbTitle", Collections.singletonMap("which", index));
    }

    public void onPageResume() {
        callback("OnPageResume", null);
    }

    public void onPagePause() {
        callback("OnPagePause", null);
    }

    public void onPageResult(Map<String, ?> result) {
        callback("OnPageResult", result);
    }

    public void onScanCode(Map<String, ?> result) {
        callback("OnScanCode", result);
    }

    public void onSearch(Map<String, ?> params) {
        callback("OnSearch", params);
    }

    public void onTitleChanged(Map<String, ?> params) {
        callback("OnTitleChanged", params);
    }

    public void onChoosePic(Map<String, ?> result) {
        callback("OnChoosePic", result);
    }

    public void onCameraVideo(Map<String, ?> result) {
        callback("OnCameraVideo", result);
    }

    public void OnAudioRecordResult(Map<String, ?> result) {
        callback("OnAudioRecordResult", result);
    }

    public void onGeoLocation(Map<String, ?> result) {
        callback("OnGeoLocation", result);
    }
}
