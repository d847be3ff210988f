package com.quick.jsbridge.utils;

import android.content.Context;
import android.text.TextUtils;

import com.quick.jsbridge.control.IWebloaderControl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Compresses images into the app cache directory and reports the paths through onChoosePic.
 */
public class LubanUtils {
    public static void compress(Context context, List<String> fileListPath, IWebloaderControl webViewControl,boolean camera) {
        final int[] compressNum = {0};
        List<String> compressPaths = new ArrayList<>();
        Luban.with(context)
                .load(fileListPath)
                .ignoreBy(100)
                .setTargetDir(getPath(context))
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String imagePath) {
                        // Empty paths and .gif files are excluded from compression.
                        if (TextUtils.isEmpty(imagePath) || imagePath.toLowerCase().endsWith(".gif")) {
                            return false;
                        }
                        return true;
                    }
                })
                .setCompressListener(new OnCompressListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The result is sent only once the count equals the number of inputs;
                        // onError counts too, with the image's own path. An empty input list
                        // never reports.
                        compressNum[0]++;
                        // Paths are collected in completion order; Luban handles the inputs one
                        // by one, in input order.
                        compressPaths.add(file.getPath());
                        if (compressNum[0] == fileListPath.size()) {
                            //压缩完成
                            Map<String, Object> result = new HashMap<>();
                            // In camera mode only the first path is returned, as a single string.
                            // Otherwise the whole list is returned.
                            if(camera){
                                result.put("result", compressPaths.get(0));
                            }else {
                                result.put("result", compressPaths);
                            }
                            webViewControl.autoCallbackEvent.onChoosePic(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The count is the failed image's index; its own path is reported.
                        onSuccess(new File(fileListPath.get(compressNum[0])));
                    }
                }).launch();
    }

    private static String getPath(Context context) {
        return context.getCacheDir().getPath();
    }
}
