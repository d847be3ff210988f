/*
 * Bridges the web page's network calls to a Flutter host and, through private helpers, to OkHttp
 * directly. request, upload, download and imageDownload convert the page's JSON params with getMap
 * and send them over H5HybridPlugin.channel under a method name matching their own. They then turn
 * the asynchronous channel reply into one applySuccess or applyFail call on the bridge callback.
 * The private native* helpers build OkHttp requests themselves and enqueue them. nativeDownload
 * and nativeUpload post their results back through the shared main-thread HANDLER, while
 * nativeRequest answers on whatever thread OkHttp calls back on.
 */
package com.quick.jsbridge.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.utils.GsonTypeAdapter;
import com.quick.jsbridge.utils.IOUtil;
import com.quick.jsbridge.utils.OkHttpUtil;
import com.quick.jsbridge.view.IQuickFragment;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkApi  implements IBridgeImpl {
    /**
     * Public and non-final, so other code can read or reassign the value "network".
     */
    public static String  RegisterName = "network";
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread even when posted
     * from OkHttp's background callbacks.
     */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public static final String TAG = NetworkApi.class.getSimpleName();
    /**
     * Compared with equals, so the match is case-sensitive: "get" in lower case does not count as
     * GET in nativeRequest.
     */
    private static final String METHOD_GET   = "GET";
    private static String       mTempDir;


    /**
     * Forwards params to the Flutter "request" handler; a Map reply with code 200 succeeds, so a
     * reply of {code:404, data:"x"} becomes applyFail("statusCode = 404,data = x").
     */
    public static void request(final IQuickFragment fragment,final WebView webView, JSONObject params,   com.quick.jsbridge.bridge.Callback callback) {
        Map data = getMap(params);
        // invokeMethod returns at once; the callback is called later from the Result methods
        // below, not from this method.
        H5HybridPlugin.channel.invokeMethod("request", data,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result != null){
                            if (result instanceof Map){
                                try {
                                    // The cast unboxes an Integer, so a missing code (null) or a
                                    // non-Integer value throws here and lands in the catch with
                                    // the exception text appended.
                                    int statusCode = (int) ((Map) result).get("code");
                                    if (statusCode==200){
                                        // The whole reply map, code included, is handed to the
                                        // page unchanged.
                                        callback.applySuccess(result);

                                    }else {
                                        Object data = ((Map) result).get("data");
                                        callback.applyFail("statusCode = "+statusCode+",data = "+data);

                                    }
                                }catch (Exception e){
                                    callback.applyFail("数据解析异常"+e.getMessage());
                                }
                                // Returning here keeps a handled Map reply from also reaching the
                                // fallback failure below.
                                return;

                            }
                        }
                        // Reached only when the reply is null or is not a Map; a String reply, for
                        // example, is appended to the failure text through toString.
                        if (result == null){
                            callback.applyFail("数据异常，返回数据为空");

                        }else {
                            callback.applyFail("数据异常"+result.toString());

                        }
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // The channel's code, message and details are dropped; the page only
                        // receives this fixed text.
                        callback.applyFail("request error");

                    }

                    // No callback is made when the Flutter side reports that it has no handler for
                    // the method.
                    @Override
                    public void notImplemented() {

                    }
                });

    }

    /**
     * Same reply handling as request, but for the "upload" method, and with one fixed failure text
     * for parse errors and non-Map replies, so exception details are not passed on.
     */
    public static void upload(final IQuickFragment fragment,final WebView webView, JSONObject params,   com.quick.jsbridge.bridge.Callback callback) {
        Map data = getMap(params);
        H5HybridPlugin.channel.invokeMethod("upload", data,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result != null){
                            if (result instanceof Map){
                                try {
                                    int statusCode = (int) ((Map) result).get("code");
                                    if (statusCode==200){
                                        callback.applySuccess(result);

                                    }else {
                                        Object data = ((Map) result).get("data");
                                        callback.applyFail("statusCode = "+statusCode+",data = "+data);

                                    }
                                }catch (Exception e){
                                    // Any cast or lookup failure on the reply map ends here,
                                    // without the exception message.
                                    callback.applyFail("未知错误");
                                }
                                return;

                            }
                        }
                        callback.applyFail("未知错误");

                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        callback.applyFail("upload error");

                    }

                    @Override
                    public void notImplemented() {

                    }
                });
    }
    /**
     * Same flow as upload, sent under the "download" method name.
     */
    public static void download(final IQuickFragment fragment,final WebView webView, JSONObject params,   com.quick.jsbridge.bridge.Callback callback) {
        Map data = getMap(params);
        H5HybridPlugin.channel.invokeMethod("download", data,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result != null){
                            if (result instanceof Map){
                                try {
                                    int statusCode = (int) ((Map) result).get("code");
                                    if (statusCode==200){
                                        callback.applySuccess(result);

                                    }else {
                                        Object data = ((Map) result).get("data");
                                        callback.applyFail("statusCode = "+statusCode+",data = "+data);

                                    }
                                }catch (Exception e){
                                    callback.applyFail("未知错误");
                                }
                                return;

                            }
                        }
                        callback.applyFail("未知错误");

                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        callback.applyFail("download error");

                    }

                    @Override
                    public void notImplemented() {

                    }
                });
    }

    /**
     * Unlike the other channel calls, any reply, including null or a map carrying an error code,
     * is passed to applySuccess unchecked.
     */
    public static void imageDownload(final IQuickFragment fragment,final WebView webView, JSONObject params,   com.quick.jsbridge.bridge.Callback callback) {
        Map data = getMap(params);
        H5HybridPlugin.channel.invokeMethod("imageDownload", data,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        callback.applySuccess(result);

                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // The failure text is the same one download uses.
                        callback.applyFail("download error");

                    }

                    @Override
                    public void notImplemented() {

                    }
                });
    }
    /**
     * Downloads url into a "download" folder under the activity's external cache directory, names
     * the file after the last URL path segment, and reports on the main thread.
     */
    private static void nativeDownload(final IQuickFragment fragment, String url, JSONObject header, final  com.quick.jsbridge.bridge.Callback  callback) {
        // The File returned by getExternalCacheDir is turned into a string by concatenation before
        // the separator and folder name are added.
        String downloadPath = fragment.getPageControl().getActivity().getExternalCacheDir()
                + File.separator + "download";
        File download = new File(downloadPath);
        // mkdirs also creates missing parent folders; its boolean result is not checked.
        if (!download.exists()) {
            download.mkdirs();
        }
        // downloadPath comes from string concatenation and so is never empty; in practice this
        // test only rejects an empty url.
        if (!TextUtils.isEmpty(downloadPath) && !TextUtils.isEmpty(url)) {
            // The header JSON is flattened into a string map by OkHttpUtil and turned into OkHttp
            // Headers.
            final Request request = new Request.Builder().headers(Headers.of(OkHttpUtil.parseJsonToMap(header)))
                    .url(url).build();
            OkHttpUtil.enqueue(request, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // Network failures are posted to the main thread and reported with errorCode
                    // -999.
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> errorMap = new HashMap<String, Object>();
                            errorMap.put("errorCode", -999);
                            errorMap.put("error", "下载异常");
                            callback.applyFail(errorMap);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[4096];
                    int len;
                    FileOutputStream fileOutputStream = null;
                    File file = null;
                    try {
                        // the last segment of the URL path is used as the local file name
                        String encodedPath = response.request().url().encodedPath();
                        // For the path "/files/a/report.pdf" the split gives ["", "files", "a",
                        // "report.pdf"], so the file is named "report.pdf"; a trailing slash, as
                        // in "/files/", gives "files" because split drops trailing empty strings.
                        String fileName = encodedPath.split("/")[encodedPath.split("/").length - 1];
                        file = new File(downloadPath, fileName);
                        is = response.body().byteStream();
                        // The body is saved whatever the status code, so an error page from the
                        // server is also written to disk.
                        fileOutputStream = new FileOutputStream(file);
                        // read returns -1 at end of stream, which ends the loop; a zero-length
                        // read just writes nothing.
                        while ((len = is.read(buf)) >= 0) {
                            fileOutputStream.write(buf, 0, len);
                        }
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        // Clearing file makes tempFileName null, and the main-thread block then
                        // reports the failure.
                        file = null;
                    } finally {
                        // Both streams are closed after a successful copy and after a failed one.
                        IOUtil.closeAll(is, fileOutputStream);
                    }

                    // The status is checked only after the body has been written, so a non-200
                    // reply still leaves a file behind.
                    final int statusCode = response.code();
                    // Null here means the copy failed, which selects the -999 branch below.
                    final String tempFileName = file != null ? downloadPath + "/" + file.getName() : null;
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(tempFileName)) {
                                JSONObject result = new JSONObject();
                                try {
                                    // For example, a 404 whose body was saved is reported as
                                    // {errorCode:404, error:"<download path>/<name>"} through
                                    // applyFail.
                                    if (statusCode == 200) {
                                        result.put("statusCode", statusCode);
                                        result.put("data", tempFileName);
                                        callback.applySuccess(result);
                                    } else {
                                        result.put("errorCode", statusCode);
                                        result.put("error", tempFileName);
                                        callback.applyFail(result);
                                    }
                                } catch (JSONException e) {
                                    Map<String, Object> errorMap = new HashMap<String, Object>();
                                    errorMap.put("errorCode", -500);
                                    errorMap.put("error", e.getMessage());
                                    callback.applyFail(errorMap);
                                }
                            } else {
                                Map<String, Object> errorMap = new HashMap<String, Object>();
                                errorMap.put("errorCode", -999);
                                errorMap.put("error", "下载异常");
                                callback.applyFail(errorMap);
                            }
                        }
                    });
                }
            });
        } else {
            // This failure is reported at once on the calling thread with errorCode -500, since no
            // request was started.
            Map<String, Object> errorMap = new HashMap<String, Object>();
            errorMap.put("errorCode", -500);
            errorMap.put("error", "文件为空");
            callback.applyFail(errorMap);
        }
    }
    /**
     * Converts the page's params to a Map with a Gson instance that registers GsonTypeAdapter for
     * Map<String, Object>, then rebuilds the "header" entry separately.
     */
    private static Map getMap(JSONObject params) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<Map<String, Object>>() {
                        }.getType(),
                        new GsonTypeAdapter())
                .create();

        Map parmaMap = null;
        if(params != null) {
            // The whole JSON object, nested header included, is converted in one pass; its
            // "header" entry is replaced further down.
            parmaMap = gson.fromJson(params.toString(),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
        }
        Log.d(TAG,parmaMap.toString());
        // optJSONObject returns null when "header" is absent or is not an object, so headerMap
        // stays null in that case.
        JSONObject header = params.optJSONObject("header");
        Map headerMap = null;
        if (header != null) {
            headerMap = gson.fromJson(header.toString(),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
            // Defaults to true when skipgateway is absent; org.json also accepts the strings
            // "true" and "false", so {"skipgateway":"false"} gives false.
            boolean isSkip = header.optBoolean("skipgateway", true);
            // The header map always ends up with a boolean skipgateway entry, so
            // {"Authorization":"x"} becomes {Authorization:x, skipgateway:true}.
            headerMap.put("skipgateway", isSkip);
        }
        // Overwrites the header from the first conversion; if the page sent no header object, the
        // key is set to null.
        parmaMap.put("header",headerMap);
        return parmaMap;
    }
    /**
     * Sends url with the given method; GET puts the params into the query string and any other
     * method sends them as a form body, and results go to the callback on OkHttp's callback thread
     * without a HANDLER post.
     */
    private static void nativeRequest(String url, String httpMethod, JSONObject header, String params, final com.quick.jsbridge.bridge.Callback callback) {
        JSONObject param = null;
        try {
            // A params string that is not valid JSON is ignored, leaving param null, and the
            // request goes ahead.
            if (!TextUtils.isEmpty(params)) {
                param = new JSONObject(params);
            }
        } catch (JSONException e) {
        }
        if ( TextUtils.isEmpty(url)) {
            Map<String, Object> errorMap = new HashMap<String, Object>();
            errorMap.put("errorCode", -500);
            errorMap.put("error", "url为空");
            callback.applyFail(errorMap);
            return;
        }
        // An empty method means GET.
        if (TextUtils.isEmpty(httpMethod)){
            httpMethod = METHOD_GET;
        }
        Map<String, String> paramsMap = OkHttpUtil.parseJsonToMap(param);
        final Headers headers = Headers.of(OkHttpUtil.parseJsonToMap(header));
        Request.Builder builder = new Request.Builder().headers(headers);
        // For example, httpMethod "POST" with params {"a":"1"} sends a form body a=1, while "GET"
        // with the same params sends url?a=1 through appendUrlParams.
        if (METHOD_GET.equals(httpMethod)) {
            url = OkHttpUtil.appendUrlParams(url, paramsMap);
            builder.url(url).get();
        } else {
            // Every param value is added as a text form field, so the body is form-encoded and
            // never JSON.
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
            RequestBody requestBody = formBuilder.build();
            builder.url(url).method(httpMethod, requestBody);
        }
        OkHttpUtil.enqueue(builder.build(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Map<String, Object> errorMap = new HashMap<String, Object>();
                errorMap.put("errorCode", -999);
                errorMap.put("error", e.getMessage());
                callback.applyFail(errorMap);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    JSONObject result = new JSONObject();
                    // A response body can be read only once, so each branch reads it into the
                    // result exactly once.
                    if (response.code() == 200) {
                        result.put("statusCode", response.code());
                        result.put("data", response.body().string());
                    } else {
                        result.put("errorCode", response.code());
                        result.put("error", response.body().string());
                    }

                    // Response headers are copied name by name; when a name repeats,
                    // JSONObject.put overwrites it, so only the last value is kept.
                    JSONObject headerObj = new JSONObject();
                    Headers headers = response.headers();
                    int size = headers.size();
                    for (int i = 0; i < size; i++) {
                        headerObj.put(headers.name(i), headers.value(i));
                    }
                    result.put("header", headerObj);
                    // Only status 200 counts as success; for example, 201 or 304 go to applyFail
                    // with errorCode set.
                    if (response.code() == 200) {
                        callback.applySuccess(result);
                    } else {
                        callback.applyFail(result);
                    }
                } catch (JSONException e) {
                    Map<String, Object> errorMap = new HashMap<String, Object>();
                    errorMap.put("errorCode", -500);
                    errorMap.put("error", e.getMessage());
                    callback.applyFail(errorMap);
                }
            }
        });
    }
    /**
     * Posts one file as a multipart form, with the part name given by name and the extra text
     * fields from formData, then reports on the main thread.
     */
    private static void nativeUpload(String url, String filePath, String name,
                                    JSONObject header, JSONObject formData, final  com.quick.jsbridge.bridge.Callback   callback) {
        // All three values are required; if any is empty the call fails at once with errorCode
        // -500 and no request is made.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            Map<String, Object> errorMap = new HashMap<String, Object>();
            errorMap.put("errorCode", -500);
            errorMap.put("error", "url,filePaht,name均不得为空");
            callback.applyFail(errorMap);
            return;
        }
        if (filePath.startsWith("wdfile://")) {
            filePath = filePath.substring(9);
            filePath = new File(mTempDir, filePath).getAbsolutePath();
        }else if(filePath.startsWith("file:")){
            filePath = filePath.substring(5);
        }
        Map<String, String> formDataMap = OkHttpUtil.parseJsonToMap(formData);
        Headers headers = Headers.of(OkHttpUtil.parseJsonToMap(header));

        File file = new File(filePath);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The part is always labelled image/jpeg whatever the file holds; the file is read only
        // when the body is written, so a missing file shows up as onFailure.
        builder.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
        for (Map.Entry<String, String> entry : formDataMap.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().headers(headers).url(url)
                .post(builder.build()).build();
        OkHttpUtil.enqueue(request, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> errorMap = new HashMap<String, Object>();
                        errorMap.put("errorCode", -999);
                        errorMap.put("error", "上传异常");
                        callback.applyFail(errorMap);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // The result is built on the OkHttp thread, where reading the body belongs,
                    // and only the callback is moved to the main thread.
                    final JSONObject result = new JSONObject();
                    if (response.code() == 200) {
                        result.put("statusCode", response.code());
                        result.put("data", response.body().string());
                    } else {
                        result.put("errorCode", response.code());
                        result.put("error", response.body().string());
                    }
                    // The response's code is read again inside the runnable; it does not change,
                    // so this matches the branch taken when the result was built.
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.code() == 200) {
                                callback.applySuccess(result);
                            } else {
                                callback.applyFail(result);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // The log line leaves out the exception; its message goes to the page in the
                    // errorMap posted below.
                    Log.e(TAG, "uploadFile assemble result exception!");
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> errorMap = new HashMap<String, Object>();
                            errorMap.put("errorCode", -500);
                            errorMap.put("error", e.getMessage());
                            callback.applyFail(errorMap);
                        }
                    });
                }
            }
        });
    }
}
