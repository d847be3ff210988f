/*
 * Binds a QuickWebView to the hybrid JS bridge. The constructor registers the bridge API classes
 * and installs back-key, download and client hooks. It also creates the AutoCallbackEvent that
 * carries native events back to page scripts. Lifecycle calls (loadPage, onResume, onPause,
 * onDestroy) drive the WebView, while onResult turns activity results such as picked media, camera
 * photos and videos, scan results and page results into callbacks. Images can first be compressed
 * through LubanUtils and videos through VideoCompressUtils. The map of listener keys to callback
 * ids is handed to AutoCallbackEvent at construction and edited through addPort and removePort.
 * Subclasses supply initWebView, which the constructor calls after pageLoad exists.
 */
package com.quick.jsbridge.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;

import com.belribex.h5_hybrid_plugin.R;
import com.oppo.widget.imagepick.Matisse;
import com.oppo.widget.imagepick.internal.utils.UriUtils;
import com.quick.core.ui.widget.SegActionCallBack;
import com.quick.core.util.common.DateUtil;
import com.quick.core.util.common.QuickUtil;
import com.quick.core.util.constant.Constant;
import com.quick.core.util.device.PhotoSelector;
import com.quick.core.util.io.FileSavePath;
import com.quick.jsbridge.api.AuthApi;
import com.quick.jsbridge.api.CacheApi;
import com.quick.jsbridge.api.DeviceApi;
import com.quick.jsbridge.api.EventApi;
import com.quick.jsbridge.api.MultimediaApi;
import com.quick.jsbridge.api.NavigatorApi;
import com.quick.jsbridge.api.NetworkApi;
import com.quick.jsbridge.api.PageApi;
import com.quick.jsbridge.api.RuntimeApi;
import com.quick.jsbridge.api.TripartiteApi;
import com.quick.jsbridge.api.UIApi;
import com.quick.jsbridge.api.UtilApi;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.bridge.JSBridge;
import com.quick.jsbridge.utils.LubanUtils;
import com.quick.jsbridge.utils.VideoCompressUtils;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.webview.IActivityResult;
import com.quick.jsbridge.view.webview.QuickWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载网页基类
 * 实现加载网页的一系列事件
 */
public abstract class IWebloaderControl implements IActivityResult, SegActionCallBack, DownloadListener {
    /**
     * onResult dispatches on INTENT_REQUEST_CODE, CAMERA_REQUEST_CODE and VIDEO_REQUEST_CODE,
     * comparing against their current values at call time.
     */
    public static int INTENT_REQUEST_CODE = 0x1010;
    public static int CAMERA_REQUEST_CODE = 0x1012;
    public static int VIDEO_REQUEST_CODE = 0x1013;
    public static int AUDIO_ACTIVITY_RESULT_CODE = 0x2009;
    public static final String RESULT_DATA = "result";
    public static int PERMISSION_CAMERA_ONLY_REQUEST_CODE = 0x2008;
    public static int PERMISSION_CAMERA_REQUEST_CODE = 0x2004;
    public static int PERMISSION_LOCATION_REQUEST_CODE = 0x2005;
    public static int PERMISSION_LOCATION_RUNTIME = 0x2010;
    public static int PERMISSION_PHONE_REQUEST_CODE = 0x2006;
    public static int PERMISSION_STORAGE_REQUEST_CODE = 0x2007;
    public static int PERMISSION_CALL_PHONE = 0x2011;
    public static int PERMISSION_SEND_SMS = 0x2012;//发送短信
    public static String BLANK = "about:blank";

    public int state_normal = 1;
    public int state_left_dispop = 2;
    public int state_sys_dispop = 3;

    public int state = state_normal;

    public boolean navigaterReg = false; // 如果页面注册了返回键事件，则把自动返回设置为false
    //webview事件监听类
    public PageLoad pageLoad;
    //片段页面
    public IQuickFragment quickFragment;
    //quick框架解析bean
    public QuickBean bean;
    //webview
    public QuickWebView wv;

    private PhotoSelector photoSelector;

    /**
     * Maps a listener key to a page callback id; this same reference is passed to
     * AutoCallbackEvent in the constructor.
     */
    private HashMap<String, String> portMap = new HashMap<>();

    public AutoCallbackEvent autoCallbackEvent;


    public IWebloaderControl(final IQuickFragment quickFragment, final QuickBean bean, QuickWebView wv) {
        this.quickFragment = quickFragment;
        this.bean = bean;
        this.wv = wv;
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        autoCallbackEvent = new AutoCallbackEvent(wv, portMap);
        photoSelector = new PhotoSelector();
        pageLoad = new PageLoad(quickFragment);
        // initWebView runs inside this constructor, after wv, autoCallbackEvent and pageLoad are
        // set, so overrides can use them but must not rely on their own subclass fields, which
        // Java has not yet initialized at this point.
        initWebView();
        wv.setDownloadListener(this);
        wv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed only when the WebView has history to go back to;
                // otherwise false lets the host handle it, for example closing the screen. When
                // the page registered its own back handler, the event goes to the page instead of
                // navigating.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (wv.canGoBack()) {
                        if (navigaterReg)
                            autoCallbackEvent.onClickBack();
                        else
                            wv.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        registerFrmApi();
    }

    /**
     * quickFrm内部自我的JS Api
     */
    private void registerFrmApi() {
        //注册权限类api
        JSBridge.register(AuthApi.RegisterName, AuthApi.class);
        //注册获取设备类api
        JSBridge.register(DeviceApi.RegisterName, DeviceApi.class);
        //注册导航
        JSBridge.register(NavigatorApi.RegisterName, NavigatorApi.class);
        //注册页面
        JSBridge.register(PageApi.RegisterName, PageApi.class);
        //注册通信方法
        JSBridge.register(RuntimeApi.RegisterName, RuntimeApi.class);
        //注册页面的ui控件
        JSBridge.register(UIApi.RegisterName, UIApi.class);
        //注册工具类
        JSBridge.register(UtilApi.RegisterName, UtilApi.class);
        //网络api
        JSBridge.register(NetworkApi.RegisterName, NetworkApi.class);
        //第三方api
        JSBridge.register(TripartiteApi.RegisterName, TripartiteApi.class);
        //缓存api
        JSBridge.register(CacheApi.RegisterName, CacheApi.class);
        //多媒体api
        JSBridge.register(MultimediaApi.RegisterName, MultimediaApi.class);
        //事件api
        JSBridge.register(EventApi.RegisterName, EventApi.class);
        // After each API class is registered under its RegisterName, a JSBridge bound to the
        // fragment is exposed to page scripts as the global JSBridgeForInterface.
        wv.addJavascriptInterface(new JSBridge(this.quickFragment),"JSBridgeForInterface");
    }

    /**
     * 初始化webview
     */
    protected abstract void initWebView();

    /**
     * 加载页面
     */
    public void loadPage() {
        // A null bean cannot supply a URL, so the user sees the data-error message and the hosting
        // activity is closed.
        if (bean == null) {
            String msg = quickFragment.getPageControl().getContext().getString(R.string.status_data_error);
            quickFragment.getPageControl().toast(msg);
            quickFragment.getPageControl().getActivity().finish();
        } else {
            // Cookies are set for the page URL before loadUrl so the first request is made after
            // they are in place.
            QuickUtil.setCookies(wv.getContext(), bean.pageUrl);
            Log.d("UtilApi", "url = " + bean.pageUrl);
            wv.loadUrl(bean.pageUrl);
        }
    }

    public void setHasConfig(boolean has) {
        pageLoad.setHasConfig(has);
    }


    /**
     * Uses pageLoad's URL history. With history [a, b, c]: hasLoadPage true reloads c; false loads
     * b and removes c from the returned list. With a single entry and false, the activity closes.
     * Empty history either loads the bean's page or closes.
     */
    public void loadLastPage(boolean hasLoadPage) {
        List<String> strings = pageLoad.getHistoryUrl();
        if (strings.isEmpty()) {
            if (hasLoadPage) {
                loadPage();
            } else {
                quickFragment.getPageControl().getActivity().finish();
            }
        } else {
            if (hasLoadPage) {
                wv.loadUrl(strings.get(strings.size() - 1));
            } else {
                if (strings.size() == 1) {
                    quickFragment.getPageControl().getActivity().finish();
                } else {
                    String lastUrl = strings.get(strings.size() - 2);
                    strings.remove(strings.size() - 1);
                    wv.loadUrl(lastUrl);
                }
            }
        }
    }

    /**
     * 添加监听
     *
     * @param key
     * @param callbackId
     */
    public void addPort(String key, String callbackId) {
        portMap.put(key, callbackId);
    }

    /**
     * 移除监听
     *
     * @param key
     */
    public void removePort(String key) {
        portMap.remove(key);
    }

    /**
     * 是否已注册监听
     *
     * @param key
     */
    public boolean containsPort(String key) {
        return portMap.containsKey(key);
    }

    /**
     * 设置照片选择器
     *
     * @param control
     */
    public void setPhotoSelect(PhotoSelector control) {
        photoSelector = control;
    }

    public PhotoSelector getPhotoSelect() {
        return photoSelector;
    }

    public void onResume() {
        // Page scripts receive resume and pause events only if they registered for them; the
        // WebView itself is resumed or paused either way.
        if (autoCallbackEvent.isRegist("OnPageResume")) {
            autoCallbackEvent.onPageResume();
        }
        wv.onResume();
    }

    public void onPause() {
        if (autoCallbackEvent.isRegist("OnPagePause")) {
            autoCallbackEvent.onPagePause();
        }
        wv.onPause();
    }

    /**
     * 重载加载空白页面
     */
    public void onDestroy() {
        // Loading the blank page and then clearing history leaves no earlier page to return to.
        if (wv != null) {
            wv.loadUrl(BLANK);
            wv.clearHistory();
        }
    }

    /**
     * Only RESULT_OK results are turned into page callbacks, each map starting with resultCode.
     * The file chooser below is told about every result, whatever its code.
     */
    @Override
    public void onResult(int requestCode, int resultCode, final Intent data) {
        Log.d("UtilApi", "callback");
        if (resultCode == Activity.RESULT_OK) {
            final Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("resultCode", resultCode);
            if (requestCode == INTENT_REQUEST_CODE) {
                // A missing Intent yields an empty string rather than a null result.
                String json = data == null ? "" : data.getStringExtra("result");
                resultMap.put("result", json);
                autoCallbackEvent.onPageResult(resultMap);
            } else if (requestCode == 16) {
                List<Uri> result = Matisse.obtainResult(data);
                Map<String, Object> pictures = new HashMap<>();
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < result.size(); i++) {
                    String path = UriUtils.getFilePath(wv.getContext(), result.get(i));
                    list.add(path);
                }
                pictures.put("result", list);
                // The static UtilApi.compress and UtilApi.photoOrVideo flags pick the path: "1"
                // compresses all chosen images; "2" compresses only the first chosen path as a
                // video; otherwise the raw paths go straight to onChoosePic.
                if (UtilApi.compress && "1".equals(UtilApi.photoOrVideo)) {//选择的是照片
                    compress(list, false);
                } else if (UtilApi.compress && "2".equals(UtilApi.photoOrVideo)) {//选择的是视频
                    videoCompress(list.get(0), false);
                } else {
                    autoCallbackEvent.onChoosePic(pictures);
                }
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                Log.d("UtilApi", "拍照");
                if (photoSelector != null) {
                    photoSelector.handleCamera(new PhotoSelector.CompressResult() {
                        @Override
                        public void onComplete(String path) {
                            // UtilApi.cameraDecode routes the captured photo through Luban
                            // compression as a one-item list flagged as a camera picture;
                            // otherwise the path is added to resultMap, which still holds
                            // resultCode.
                            if (UtilApi.cameraDecode) {
                                List<String> list = new ArrayList<>();
                                list.add(path);
                                compress(list, true);
                            } else {
                                resultMap.put("result", path);
                                autoCallbackEvent.onChoosePic(resultMap);
                            }
                        }
                    }, wv.getContext());
                }
            } else if (requestCode == 0x11) {
                String result = data.getStringExtra("result");
                String scanType = data.getStringExtra("scanType");
                Map<String, Object> params = new HashMap<>();
                params.put("result", result);
                params.put("scanType", scanType);
                autoCallbackEvent.onScanCode(params);
            } else if (requestCode == 8193) {
                FileChooser.permissionPath = Constant.cameraPath;
            } else if (requestCode == VIDEO_REQUEST_CODE) {
                videoCompress(Constant.videoPath, true);
            }
        }
        // Called after the switch so the chooser sees cancelled results too and can close a
        // pending file request.
        pageLoad.getFileChooser().onChooseFileResult(requestCode, resultCode, data);
    }

    /**
     * 视频压缩
     *
     * @param videoPath
     */
    private void videoCompress(final String videoPath, final boolean isCameraVideo) {
        // Output goes to the user folder under a timestamped name, so repeated compressions write
        // separate files.
        String videoName = "yezi" + DateUtil.convertDate(new Date(), "yyyyMMddHHmss") + ".mp4";
        String compressPath = FileSavePath.getUserFolder(wv.getContext()) + videoName;
        // Size is in whole megabytes, so only files of 31 MB or more are compressed. A missing
        // file reports -1 and takes the uncompressed branch below.
        if (getFileSize(videoPath) > 30) {
            try {
                VideoCompressUtils.compress(wv.getContext(), videoPath, compressPath, new VideoCompressUtils.CompressListener() {
                    @Override
                    public void onStart() {
                        Log.d("UtilApi", "onStart");
                    }

                    @Override
                    public void onSuccess(String path) {
                        // Camera videos report a map with filePath; picked videos report a
                        // single-item list under result, matching the shape onChoosePic gets for
                        // images.
                        if (isCameraVideo) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("filePath", path);
                            autoCallbackEvent.onCameraVideo(map);
                        } else {
                            Map<String, Object> pictures = new HashMap<>();
                            List<String> list = new ArrayList<String>();
                            list.add(path);
                            pictures.put("result", list);
                            autoCallbackEvent.onChoosePic(pictures);
                        }
                    }

                    @Override
                    public void onFail() {
                        // On failure the uncompressed source is still delivered. For camera video
                        // that is Constant.videoPath plus a failure message under result.
                        if (isCameraVideo) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("filePath", Constant.videoPath);
                            map.put("result", "压缩失败");
                            autoCallbackEvent.onCameraVideo(map);
                        } else {
                            Map<String, Object> pictures = new HashMap<>();
                            List<String> list = new ArrayList<String>();
                            list.add(videoPath);
                            pictures.put("result", list);
                            autoCallbackEvent.onChoosePic(pictures);
                        }
                    }

                    @Override
                    public void onProgress(float percent) {
                    }
                });
            } catch (Exception e) {
                // If the compressor throws, the page still gets a callback, but with an empty path
                // instead of a list.
                e.printStackTrace();
                Log.d("UtilApi", String.valueOf(e.getMessage()));
                if (isCameraVideo){
                    Map<String, Object> map = new HashMap<>();
                    map.put("filePath", "");
                    autoCallbackEvent.onCameraVideo(map);
                }else{
                    Map<String, Object> pictures = new HashMap<>();
                    pictures.put("result", "");
                    autoCallbackEvent.onChoosePic(pictures);
                }
            }

        } else {
            // Files at or under the threshold are passed through unchanged with the same map
            // shapes as a successful compression.
            if (isCameraVideo) {
                Map<String, Object> map = new HashMap<>();
                map.put("filePath", videoPath);
                autoCallbackEvent.onCameraVideo(map);
            } else {
                Map<String, Object> pictures = new HashMap<>();
                List<String> list = new ArrayList<String>();
                list.add(videoPath);
                pictures.put("result", list);
                autoCallbackEvent.onChoosePic(pictures);
            }
        }
    }

    //获取文件大小
    //返回的是MB
    public long getFileSize(String filePath) {
        File file = new File(filePath);
        long size = -1;
        if (file.exists() && file.isFile()) {
            // Integer division truncates: 31,999,999 bytes gives 30, which videoCompress does not
            // treat as above 30.
            size = file.length() / 1024 / 1024;
        } else {
            System.out.println("文件不存在");
        }
        return size;
    }

    /**
     * 图片压缩
     *
     * @param paths
     */
    private void compress(List<String> paths, boolean isCameraPic) {
        // This control is passed along with the camera flag to LubanUtils.
        LubanUtils.compress(wv.getContext(), paths, this,isCameraPic);
    }

    @Override
    public void segAction(int pos) {
        // The selected segment position reaches the page as index through onTitleChanged.
        Map<String, Object> params = new HashMap<>();
        params.put("index", pos);
        autoCallbackEvent.onTitleChanged(params);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not handled in the WebView; the URL is handed to an ACTION_VIEW intent,
        // and the other download details are ignored.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        quickFragment.getPageControl().getActivity().startActivity(intent);
    }
}
