package com.ralvalix.appupdateplugin.app.updater.callback;

import java.io.File;

/**
 * 下载过程的回调, 都在主线程中调用
 */
public interface UpdateCallback {

    /** 开始下载 */
    void onStart(String url);

    /** 下载状态: 开始时为true, 结束(完成/失败)时为false */
    void onDownloading(boolean isDownloading);

    /**
     * 下载进度
     *
     * @param progress 已下载的字节数
     * @param total    文件总字节数, 未知时为-1
     * @param isChange 进度百分比是否有变化
     */
    void onProgress(int progress, int total, boolean isChange);

    /** 下载失败 */
    void onError(Exception e);

    /** 下载完成 */
    void onFinish(File file);

    /** 下载取消 */
    void onCancel();
}
