/*
 * Serves WebView requests from offline packages looked up through a Flutter method channel, and
 * routes payment links to other apps. For most requests, shouldInterceptRequest asks getLocalUrl
 * for a local file path and blocks on a latch until the Dart side answers on the UI thread. It
 * then streams that file back, and falls back to the network when no path comes back. The bundled
 * jssdk.min.js is served from assets. The origin of the first host containing tenserKey is kept in
 * referer and sent as the Referer header when pay URLs are reloaded. Page lifecycle and error
 * callbacks are handed to ILoadPage, which also supplies the Activity used for intents and
 * UI-thread work.
 */
package com.quick.jsbridge.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.jsbridge.utils.LocalUrlCallback;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class QuickWebviewClient extends WebViewClient {
    /**
     * Matched anywhere in the URL with contains, while the other scheme constants below are
     * matched only as prefixes with startsWith.
     */
    public static final String WX_PAY_SCHEME = "wx.tenpay.com";
    public static final String WEBCHAT_PAY_SCHEME = "weixin://wap/pay?";
    public static final String WEBCHAT_PAY_SCHEME_APPLET = "weixin://dl";
    public static final String WEBCHAT_PAY_SCHEME_APPLET_http_wxa = "https://wxaurl.cn";
    public static final String WEBCHAT_PAY_SCHEME_APPLET_http_wxmp = "https://wxmpurl.cn";
    public static final String ALIPAYS_SCHEME = "alipays://";
    /**
     * Never reassigned after construction and dereferenced without null checks in nearly every
     * callback, so it must be non-null.
     */
    private ILoadPage loadPage;
    private static final String TAG=QuickWebviewClient.class.getSimpleName();
    public QuickWebviewClient(ILoadPage loadPage) {
        this.loadPage = loadPage;
    }
    /** 旧版本才回调，5.0 以下 */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.d(TAG, "url = "+url);
        // On API 21 and above the WebResourceRequest overload does the interception, so this
        // overload defers to the default; below that, loadPage decides the response.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            return super.shouldInterceptRequest(view, url);
        }
        else{
            return loadPage.shouldInterceptRequest(view,url);
        }
    }
    /**
     * Substring searched for in request hosts to spot payment-channel pages whose origin becomes
     * the referer.
     */
    String tenserKey="tenserpay";
    /**
     * Stays null until a host containing tenserKey has been requested, and is kept for the life of
     * this client once set.
     */
    String referer=null;
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        String host = request.getUrl().getHost();
        Log.d(TAG, "url = " + request.getUrl().toString());
        // 如果为支付通道的url ,对refer进行数据捕获
        if (!TextUtils.isEmpty(host) && host.contains(tenserKey)) {
            host = request.getUrl().getScheme()+"://"+host+"/";
            // Only the first match is stored; later payment hosts do not overwrite it.
            if (referer == null) {
                referer = host;
            }
        }
        // 加载本地资源
        if (request.getUrl().toString().contains("jssdk.min.js")) {
            try {
                Log.d(TAG,"jssdk load assets");
                return new WebResourceResponse("application/x-javascript", "utf-8", view.getContext().getAssets().open("jssdk.min.js"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 如果为本地请求，请求在线服务器
        if (request.getUrl().toString().contains("localhost")) {
            // URLs containing localhost skip the offline lookup and load normally.
            return super.shouldInterceptRequest(view, request);
        }
        // 同步url对象
        final String[] localUrl = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // getLocalUrl only posts work to the UI thread and returns at once; the path arrives later
        // through this callback.
        getLocalUrl(request.getUrl().toString(), new LocalUrlCallback() {
            @Override
            public void result(String url) {
                Log.d(TAG,"result url = "+url);
                localUrl[0] = url;
                latch.countDown();
            }
        });
        // 等待异步返回
        try {
            // Blocks this request thread until the callback counts down. If the wait is
            // interrupted, localUrl[0] is still null and the request goes online.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 获取到资源之后，返回资源，如果获取资源为空，则走在线
        if (localUrl[0] == null||localUrl[0].equals("")) {
            return super.shouldInterceptRequest(view, request);
        } else {
            // A path that cannot be opened yields null, which also falls back to the network.
            WebResourceResponse localResponse = getLocalResponse(localUrl[0]);
            if (localResponse == null) {
                return super.shouldInterceptRequest(view, request);
            }
            return localResponse;
        }

    }
    /** 根据本地路径拦截请求 */
    WebResourceResponse getLocalResponse(String path) {
        try {
                File file = new File(path);
                FileInputStream fis = new FileInputStream(file);
                String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(path);
                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                return new WebResourceResponse(mimeTypeFromExtension, "UTF-8", fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /** 获取离线包 */
    public void getLocalUrl(String url, final LocalUrlCallback localUrlCallback) {
        final Map<String,Object> map=new HashMap<String,Object>();
        map.put("url",url);
        map.put("appId",H5HybridPlugin.appId);
        // The channel is invoked on the UI thread. shouldInterceptRequest, which waits on the
        // latch for this reply, runs off the UI thread, so this runnable can run while that thread
        // waits.
        loadPage.getFragment().getPageControl().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    H5HybridPlugin.channel.invokeMethod("getLocalUrl", map, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof  Map){
                                String localUrl=(String) ((Map)result).get("localUrl");
                                localUrlCallback.result(localUrl);
                            } else {
                                localUrlCallback.result("");
                            }
                        }

                        @Override
                        public void notImplemented() {
                            localUrlCallback.result("");
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            localUrlCallback.result("");
                        }
                    });
                }catch (Exception e){
                    localUrlCallback.result("");
                    e.printStackTrace();
                }
            }
        });
    }
    /** 老版本调用，拦截webview 中加载的url */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Pay-page URLs are reloaded in the same WebView with the captured referer as the Referer
        // header, and returning true cancels the original navigation.
        if (url.contains(WX_PAY_SCHEME)) {
            HashMap<String, String> map = new HashMap<>(1);
            Log.d(TAG, "url referer = " + referer);
            map.put("Referer", referer);
            view.loadUrl(url, map);
            return true;
        }
        // Payment deep links and the two short-link prefixes are handed to another app through a
        // VIEW intent and are never loaded in the WebView.
        if(url.startsWith(WEBCHAT_PAY_SCHEME) || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET)
                        || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET_http_wxa)
                         || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET_http_wxmp)  ){
            startActivity(url);
            return true;
        }
        if (url.startsWith(ALIPAYS_SCHEME)) {
            if(startAliPay(url)) {
                Log.d(TAG, "alipays url lookup alipay ~~ ");
                return true;
            }
        }
        // Every other URL is first reported to loadPage and then left to the default handling,
        // which lets the WebView load it.
        loadPage.forwardUrl(view,url);
        return super.shouldOverrideUrlLoading(view, url);
    }
    /**
     * Fires a VIEW intent for the URL from the page's Activity. Any exception, such as no app
     * handling the scheme, is swallowed, so the navigation simply ends here.
     */
    private void startActivity(String url){
        try {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            loadPage.getFragment().getPageControl().getActivity().startActivity(intent);
        }catch (Exception e){

        }
    }
    /** 新版本调用 */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d(TAG,"-shouldOverrideUrlLoading-");
        final String url = request.getUrl().toString();
        // 通过referer 请求支付
        if (url.contains(WX_PAY_SCHEME)) {
            Log.d(TAG,"request referer = "+referer);
            HashMap<String, String> map = new HashMap<>(1);
            map.put("Referer", referer);
            view.loadUrl(url, map);
            return true;
        }
        if(url.startsWith(WEBCHAT_PAY_SCHEME) || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET)
                || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET_http_wxa)
                || url.startsWith(WEBCHAT_PAY_SCHEME_APPLET_http_wxmp) ){
            startActivity(url);
            return true;
        }
        if (url.startsWith(ALIPAYS_SCHEME)) {
            if(startAliPay(url)) {
                return true;
            }
        }
        // 如果是重定向，转发该url
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&  request.isRedirect()){
            loadPage.forwardUrl(view,url);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
     /**
      * Launches a VIEW intent the same way startActivity does and reports true whether or not the
      * launch succeeded.
      */
     private boolean startAliPay(final String url) {
         try {
             final Intent intent = new Intent();
             intent.setAction("android.intent.action.VIEW");
             Uri uri = Uri.parse(url);
             intent.setData(uri);
             loadPage.getFragment().getPageControl().getActivity().startActivity(intent);
         } catch (Exception e) {

         }
         return true;
     }
    /**
     * 调起应用
     */
    private boolean lookup(String url) {
        // Parses an intent: URI and asks PackageManager for a default-category Activity that can
        // handle it. It starts that Activity and returns true only if one exists; parse errors or
        // a missing handler give false.
        try {
            Activity context = loadPage.getFragment().getPageControl().getActivity();
            PackageManager pm = context.getPackageManager();
            Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            ResolveInfo info = pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                context.startActivity(it);
                return true;
            }
        } catch (Throwable e) {
            Log.d(TAG,e.getMessage());
        }
        return false;
    }

    /**
     * The default handling runs before loadPage is told, and the finish and error callbacks below
     * keep the same order.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG,"-onPageStarted-" );
        super.onPageStarted(view, url, favicon);
        loadPage.onPageStarted(view,url,favicon);
    }


    /**
     * Overridden with an empty body, so visited-history updates are ignored.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG,"-onPageFinished-");
        super.onPageFinished(view, url);
        loadPage.onPageFinished(view,url);
    }

    /**
     * API 23 error callback: the request URL, error code and description are flattened into the
     * same loadPage call that the legacy overload uses.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.d(TAG,"-onReceivedError-");
        super.onReceivedError(view, request, error);
        loadPage.onReceivedError(view,request.getUrl().toString(),error.getErrorCode(),error.getDescription().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(TAG,"-onReceivedError-");
        super.onReceivedError(view, errorCode, description, failingUrl);
        loadPage.onReceivedError(view,failingUrl,errorCode,description);
    }

    /**
     * HTTP status errors go to the same loadPage.onReceivedError, with the HTTP status, for
     * example 404, in place of a WebView error code and the reason phrase as the description.
     */
    @Override
    public void onReceivedHttpError(final WebView view, WebResourceRequest
            request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        loadPage.onReceivedError(view,request.getUrl().toString(),errorResponse.getStatusCode(),errorResponse.getReasonPhrase());
        return;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }
    /** 获取本地jssdk */
     public String getJSSDK(Context context, String fileName) {
            // Reads the named asset fully into memory in 2048-byte chunks and decodes it with the
            // platform default charset; returns null if opening or reading fails. Both streams are
            // closed in finally whatever the outcome.
            InputStream in = null;
            ByteArrayOutputStream bos=null;
            try {
                in = context.getAssets().open(fileName);
                bos=new ByteArrayOutputStream();
                int len=0;
                byte[] bytes=new byte[2048];
                while ((len=in.read(bytes))!=-1){
                    bos.write(bytes,0,len);
                }
                return new String(bos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if (bos!=null){
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in!=null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
    }
}
