package com.ralvalix.appupdateplugin.app.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ralvalix.appupdateplugin.app.updater.callback.UpdateCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载APK: 在后台线程中通过HTTP下载UpdateConfig的地址到path/filename, 在主线程回调进度,
 * 下载完成后通过FileProvider把文件交给系统安装程序
 */
public class AppUpdater {

    /** FileProvider的authority后缀, 前面是应用包名 */
    private static final String AUTHORITY_SUFFIX = ".fileProvider.install";

    private static final int TIMEOUT = 20000;

    private final Context context;
    private final UpdateConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UpdateCallback updateCallback;

    public AppUpdater(Context context, UpdateConfig config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = config;
    }

    public void setUpdateCallback(UpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    /** 开始下载 */
    public void start() {
        final String url = config.getUrl();
        post(() -> {
            if (updateCallback != null) {
                updateCallback.onStart(url);
                updateCallback.onDownloading(true);
            }
        });
        new Thread(() -> download(url), "AppUpdater").start();
    }

    private void download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            final int total = connection.getContentLength();
            File dir = new File(config.getPath());
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            final File file = new File(dir, config.getFilename());
            int progress = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    progress += len;
                    int percent = total > 0 ? (int) (progress * 100L / total) : -1;
                    final boolean isChange = percent != lastPercent;
                    lastPercent = percent;
                    final int current = progress;
                    post(() -> {
                        if (updateCallback != null) {
                            updateCallback.onProgress(current, total, isChange);
                        }
                    });
                }
            }
            post(() -> {
                if (updateCallback != null) {
                    updateCallback.onDownloading(false);
                    updateCallback.onFinish(file);
                }
                installApk(file);
            });
        } catch (final Exception e) {
            post(() -> {
                if (updateCallback != null) {
                    updateCallback.onDownloading(false);
                    updateCallback.onError(e);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** 通过FileProvider把APK交给安装程序 */
    private void installApk(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
