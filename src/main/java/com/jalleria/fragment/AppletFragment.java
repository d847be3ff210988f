/*
 * Shows an applet web page inside a fragment. On activity creation it sets the theme, installs the
 * applet layout, reads the QuickBean from its arguments and wires a web loader control, a
 * status-page reload button, a loading animation and a bottom sheet. If the launch intent marks
 * the applet as prepared, it hides the animation and loads at once. Otherwise it asks the Flutter
 * side over a method channel to download the applet and waits for a LoadingEvent on EventBus.
 * Navigation bar and capsule clicks go to the loader's autoCallbackEvent or to back navigation,
 * and lifecycle calls are forwarded to the loader.
 */
package com.jalleria.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.jalleria.control.AppletPageControl;
import com.jalleria.control.AppletWebloaderControl;
import com.jalleria.manager.AppletManager;
import com.jalleria.view.AppletBottomSheet;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.IPageControl;
import com.quick.core.ui.widget.ToastUtil;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.eventbus.LoadingEvent;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.webview.QuickWebView;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppletFragment extends AppletBaseFment implements IQuickFragment {

    private QuickWebView wv;


    private RelativeLayout audioRlayout;


    private AppletBottomSheet appletBottomSheet;

    private QuickBean bean;

    private AppletWebloaderControl control;


    private LottieAnimationView lottieAnimationView;
    private RelativeLayout lottieRl;


    /**
     * pageStyle is copied under the key AppletPageControl reads its bar style from, since that
     * class takes the bundle from fragment arguments.
     */
    public static AppletFragment newInstance(QuickBean bean) {
        AppletFragment fragment = new AppletFragment();
        Bundle args = new Bundle();
        args.putSerializable("bean", bean);
        args.putInt(AppletPageControl.PAGE_STYLE, bean.pageStyle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTheme(R.style.ActionSheetStyleIOS7);
        setLayout(R.layout.applet_fragment);
        // bean must be read before initView, because the loader control is constructed with it.
        bean = (QuickBean) getArguments().getSerializable("bean");
        initView(getActivity().getIntent());
    }


    protected void initView(Intent intent) {
        wv = (QuickWebView) findViewById(R.id.wv);
        // Created before the reload listener and the bottom sheet, which both use it.
        control = new AppletWebloaderControl(this, bean, wv);

        audioRlayout = (RelativeLayout) findViewById(R.id.audio_rl);

        // The reload button calls loadLastPage(true) on the loader.
        pageControl.getStatusPage().setClickButton(getString(R.string.status_page_reload), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                control.loadLastPage(true);
            }
        });


        lottieAnimationView = (LottieAnimationView) findViewById(R.id.id_applet_loading);

        lottieRl = (RelativeLayout) findViewById(R.id.id_applet_loading_rl);


        appletBottomSheet = new AppletBottomSheet(wv);
        appletBottomSheet.createSheet(getContext(), control);


        // The extra defaults to false, so a launch without it takes the download path.
        if (intent.getBooleanExtra("prepared", false)) {
            stopAnima();
            loadWv();
        } else {
            download();
        }
    }

    private void download() {
        Map<String, Object> map = new HashMap<>();
        // Without a configured applet it only toasts. Nothing is registered and the loading
        // animation keeps running.
        if (H5HybridPlugin.applet !=null) {
            map.put("appId", H5HybridPlugin.applet.getOriginalAppId());

            // The fragment registers before invoking the download so the LoadingEvent cannot be
            // missed. Loading continues only through the event; a failed call toasts as a failed
            // download does.
            EventBus.getDefault().register(this);
            H5HybridPlugin.channel.invokeMethod("appletDownload", map, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    ToastUtil.toastShort(getContext(), "小程序加载出问题了，请重试。。。");
                }

                @Override
                public void notImplemented() {
                    ToastUtil.toastShort(getContext(), "小程序加载出问题了，请重试。。。");
                }
            });
        }else {
            ToastUtil.toastShort(getContext(), "不支持的小程序,请检查相关配置");

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingEvent(LoadingEvent event) {
        // On success with a non-empty app id, the page loads. It unregisters only when the id
        // matches the applet's app id, whereas the download sent the original app id. A failure
        // only toasts and stays registered until the view is destroyed.
        if (event.isResult()) {
            if (!TextUtils.isEmpty(event.getAppId())) {
                if (event.getAppId().equals(H5HybridPlugin.applet.getAppId())) {
                    EventBus.getDefault().unregister(this);
                }
                stopAnima();
                loadWv();
            }
        } else {
            ToastUtil.toastShort(getContext(), "小程序加载出问题了，请重试。。。");
        }
    }


    private void loadWv() {
        control.loadPage();
    }


    /**
     * Cancels the Lottie animation and hides its container, so the web view underneath is no
     * longer covered.
     */
    void stopAnima() {
        lottieAnimationView.cancelAnimation();
        lottieRl.setVisibility(View.GONE);
    }

    @Override
    public IPageControl getPageControl() {
        return pageControl;
    }


    @Override
    public AppletWebloaderControl getWebloaderControl() {
        return control;
    }

    @Override
    public QuickWebView getQuickWebView() {
        return wv;
    }

    @Override
    public void setQuickBean(QuickBean bean) {
        this.bean = bean;
    }

    @Override
    public RelativeLayout getAudioRlayout() {
        return audioRlayout;
    }

    @Override
    public AppletBottomSheet getAppletBottomSheet() {
        return appletBottomSheet;
    }

    @Override
    public QuickBean getQuickBean() {
        return bean;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are handed to the loader.
        control.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        control.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An open sheet is cancelled so it does not stay up while the page is paused.
        if (getAppletBottomSheet().bottomSheet != null) {
            getAppletBottomSheet().bottomSheet.cancel();
        }
        control.onPause();
    }


    @Override
    public void onDestroyView() {
        // The loader is destroyed before the base view teardown. The sheet reference is cleared
        // afterwards. A download still awaited is no longer listened for.
        EventBus.getDefault().unregister(this);
        control.onDestroy();
        super.onDestroyView();
        appletBottomSheet.bottomSheet = null;

    }


    @Override
    public void onNbRight(View v, int index) {
        super.onNbRight(v, index);
        // The tapped index is passed to the page's JS callback.
        control.autoCallbackEvent.onClickNbRight(index);

    }

    @Override
    public void onNbLeft(View v) {
        super.onNbLeft(v);
        // A left button tagged "close" runs the base back handling instead of the JS left-click
        // callback.
        if (v.getTag() != null && "close".equals(v.getTag().toString())) {
            super.onNbBack();
        } else {
            control.autoCallbackEvent.onClickNbLeft();

        }
    }

    @Override
    public void onNbTitle(View v) {
        super.onNbTitle(v);
        // Title taps always report index 0.
        control.autoCallbackEvent.onClickNbTitle(0);
    }


    @Override
    public void onNbBack() {
        // When the page registered OnClickNbBack, the JS event fires first. Unless state is
        // state_left_dispop, the fragment then goes back in history or reloads the last page, and
        // state is reset to normal only in that branch.
        if (control.autoCallbackEvent.isRegist("OnClickNbBack")) {
            control.autoCallbackEvent.onClickNbBack();
            if (control.state != control.state_left_dispop) {
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    control.loadLastPage(false);
                }
                control.state = control.state_normal;
            }
        } else {
            String currentUrl = wv.getUrl();
            String url = "";
            // replace removes every "#/", not only a trailing one: "index.html#/" becomes
            // "index.html".
            if (currentUrl.endsWith("#/")) {
                url = currentUrl.replace("#/", "");
            } else {
                url = currentUrl;
            }
            // Being on the applet's url or address means there is nowhere to go back to, so the
            // activity finishes.
            if (url.equals(H5HybridPlugin.applet.getUrl()) || url.equals(H5HybridPlugin.applet.getAddress())) {
                getActivity().finish();
            } else {
                if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    control.loadLastPage(false);
                }
            }
        }
    }

    @Override
    public void onNbSearch(String s) {
        super.onNbSearch(s);
        // 转义反斜杠和单引号
        String scripStr = s.replace("\\", "\\\\");
        scripStr = scripStr.replace("'", "\\'");
        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("keyword", scripStr);
        control.autoCallbackEvent.onSearch(mapParams);
    }


    /**
     * Handles only message 168. It sleeps one second on the thread of the looper it was created
     * with, then toasts the save-as text followed by msg.obj, which must be non-null.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 168:
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                    Toast.makeText(getContext(), getResources().getString(R.string.shot_save_as) + msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    break;


            }
        }
    };

    @Override
    public void onCapSuleClose() {
        if (H5HybridPlugin.applet != null) {
            // An http-prefixed URL closes the activity. Any other URL goes to
            // AppletManager.saveAppletCache, and nothing happens when no applet is configured.
            if (H5HybridPlugin.applet.getUrl().startsWith("http")) {
                getActivity().finish();
            } else {
                AppletManager.shared().saveAppletCache(getActivity());
            }
        }
    }

    @Override
    public void onCapSuleMore() {
        super.onCapSuleMore();
        appletBottomSheet.show();

    }

    /**
     * Always null, so callers get no progress bar from this fragment.
     */
    @Override
    public ProgressBar getProgressBar() {
        return null;
    }
}
