/*
 * Handles the "multimedia" bridge calls, which start native playback, recording, camera and
 * gallery screens. The playback methods copy page arguments into Intent extras and start an
 * activity directly. The capture and picker methods store the callback's port with
 * WebloaderControl under an event name (OnAudioRecordResult, OnChoosePic, OnCameraVideo), so a
 * result that arrives later can reach the page. Several of them also leave options in static
 * fields of UtilApi before launching. Because those fields are static, a newer call overwrites the
 * options set by an earlier one.
 */
package com.quick.jsbridge.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.belribex.h5_hybrid_plugin.R;
import com.oppo.widget.imagepick.Matisse;
import com.oppo.widget.imagepick.MimeType;
import com.oppo.widget.imagepick.engine.impl.GlideEngine;
import com.quick.core.baseapp.baseactivity.control.AudioControl;
import com.quick.core.util.common.JsonUtil;
import com.quick.core.util.device.PhotoSelector;
import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.control.WebloaderControl;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.video.VideoActivity;
import com.quick.jsbridge.view.voice.AudioPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

public class MultimediaApi implements IBridgeImpl {


    //    注册对外的多媒体名称
    public static String RegisterName = "multimedia";

    //播放视频
    public static void playVideo(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        // Missing arguments become empty strings or false through optString and optBoolean; the
        // watermark text travels under the extra key "watermark", not "watermarkText".
        Intent intent = new Intent(webView.getContext(), VideoActivity.class);
        //获取播放视频路径
        String source = arguments.optString("source");
        //是否边边下边播放
        boolean cacheWithPlay = arguments.optBoolean("cacheWithPlay");
        //获取播放视频标题
        String title = arguments.optString("title");
        //获取显示水印的名字
        String watermarkText = arguments.optString("watermarkText");
        intent.putExtra("source", source);
        intent.putExtra("cacheWithPlay", cacheWithPlay);
        intent.putExtra("title", title);
        intent.putExtra("watermark", watermarkText);
        webView.getContext().startActivity(intent);
    }

    //播放音频
    public static void playAudio(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        Intent intent = new Intent(webView.getContext(), AudioPlayerActivity.class);
        //获取播放音频路径
        String source = arguments.optString("source");
        //获取播放音频标题
        String title = arguments.optString("title");
        intent.putExtra("source", source);
        intent.putExtra("title", title);
        webView.getContext().startActivity(intent);
    }

    //开始录音
    public static void audioRecord(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        String title = arguments.optString("title");
        //记录录音返回的port，完成录音需要给前端返回录音数据
        webLoader.getWebloaderControl().addPort("OnAudioRecordResult", callback.getPort());
        // AudioControl receives the activity, the page's audio layout, the control and the title;
        // the instance is not kept here, and the layout is shown only after construction.
        new AudioControl(
                webLoader.getPageControl().getActivity(),
                webLoader.getAudioRlayout(),
                webLoader.getWebloaderControl(),
                title
        );
        webLoader.getAudioRlayout().setVisibility(View.VISIBLE);
    }

    public static void cameraImage(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        // Defaults are width 720 and quality 70 when the page omits them.
        int width = arguments.optInt("width", 720);
        int quality = arguments.optInt("quality", 70);
        // Quality only toggles UtilApi.cameraDecode: below 100 (for example the default 70) sets
        // it true, and 100 or more sets it false; the number itself is not passed on.
        if (quality < 100) {
            UtilApi.cameraDecode = true;
        } else {
            UtilApi.cameraDecode = false;
        }
        // Camera photos report through the same OnChoosePic port as gallery picks, so both deliver
        // to whichever callback registered last.
        webLoader.getWebloaderControl().addPort("OnChoosePic", callback.getPort());
        PhotoSelector ps = webLoader.getWebloaderControl().getPhotoSelect();
        // The width is set on the shared PhotoSelector before the camera request, so it applies to
        // this capture.
        ps.setWidth(width);
        ps.requestSysCamera(webLoader, WebloaderControl.CAMERA_REQUEST_CODE);
    }

    public static void cameraVideo(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        // The duration defaults to 15 when absent and is kept in a static field for the recording
        // flow.
        UtilApi.videoDuration = arguments.optInt("duration", 15);
        webLoader.getWebloaderControl().addPort("OnCameraVideo", callback.getPort());
        webLoader.getWebloaderControl().getPhotoSelect().requestSysVideo(webLoader, WebloaderControl.VIDEO_REQUEST_CODE);
    }

    //选择照片/视频/全部
    public static void selectImage(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback) {
        int selectNums = arguments.optInt("photoCount", 9);
        UtilApi.compress = arguments.optBoolean("compress", false);
        // photoOrVideo defaults to "1", which means images only.
        UtilApi.photoOrVideo = arguments.optString("photoOrVideo", "1");
        Set<MimeType> mimeTypes = null;
        boolean singleMediaType = false;
        // "0" allows images and videos together, "1" allows images only, and "2" allows videos
        // only with the limit forced to one; any other value leaves mimeTypes null and
        // singleMediaType false.
        if ("0".equals(UtilApi.photoOrVideo)) {
            mimeTypes = MimeType.of(MimeType.PNG, MimeType.JPEG, MimeType.GIF, MimeType.BMP, MimeType.WEBP,
                    MimeType.AVI, MimeType.MP4, MimeType.MPEG, MimeType.MKV, MimeType.THREEGPP, MimeType.TS, MimeType.WEBM, MimeType.THREEGPP2);
            singleMediaType = false;
        } else if ("1".equals(UtilApi.photoOrVideo)) {
            mimeTypes = MimeType.of(MimeType.PNG, MimeType.JPEG, MimeType.GIF, MimeType.BMP, MimeType.WEBP);
            singleMediaType = true;
        } else if ("2".equals(UtilApi.photoOrVideo)) {
            mimeTypes = MimeType.of(MimeType.AVI, MimeType.MP4, MimeType.MPEG, MimeType.MKV, MimeType.THREEGPP, MimeType.TS, MimeType.WEBM, MimeType.THREEGPP2);
            singleMediaType = true;
            // Because of this override, photoCount 0 with photoOrVideo "2" still opens the picker,
            // while photoCount 0 with "1" fails below.
            selectNums = 1;
        }

        /*默认选中的 photo/ video */
        String[] selectedPhotosInit = new String[]{};
        String[] selectedPhotos = JsonUtil.parseJSONArray(arguments.optJSONArray("selectedPhotos"),selectedPhotosInit);
        new ArrayList<>(Arrays.asList(selectedPhotos));

        // A count below one fails with the generic request-error string, and no picker opens.
        if (selectNums < 1) {
            callback.applyFail(webLoader.getPageControl().getContext().getString(R.string.status_request_error));
        } else {

            Activity activity = webLoader.getPageControl().getActivity();
            // The port is registered only on this path, just before the picker launches.
            webLoader.getWebloaderControl().addPort("OnChoosePic", callback.getPort());
            // The picker opens from the fragment with request code 16; selections are numbered,
            // thumbnails are scaled to 85 percent and the grid cell size comes from a dimension
            // resource.
            Matisse.from(activity)
                    .choose(mimeTypes)
                    .showSingleMediaType(singleMediaType)
                    .countable(true)
                    .maxSelectable(selectNums)
                    .gridExpectedSize(activity.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideEngine())
                    .forResult(webLoader, 16);
        }
    }

}
