/*
 * Image and file helpers with no shared state. activityShot crops a small region out of an
 * activity's rendered decor view. rsBlur blurs a bitmap with RenderScript's intrinsic blur and
 * writes the result back into the same bitmap. readStream loads a whole file into memory as a byte
 * array.
 */
package com.rensanor.appbasenativeplugin.security;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtils {
    public static final String TAG = "BitmapUtils";

    /**
     * 截取当前activity的画面
     *
     * @param ac Activity
     * @return 截取的图片
     */
    public static Bitmap activityShot(Activity ac) {
        //获取当前activity的view
        View view = ac.getWindow().getDecorView();
        // The cache has to be enabled and built before getDrawingCache can return the rendered
        // window contents.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        //获取状态栏的高度
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        // The visible display frame starts below the status bar, so its top edge gives the status
        // bar height.
        int statusBarHeight = frame.top;

        //获取屏幕的宽、高
        WindowManager windowManager = ac.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Bitmap bitmap = view.getDrawingCache();
        //截取左上角1/16大小的区域
        Bitmap temBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight / 16, width / 16, height / 16 - statusBarHeight / 16);
        view.getContentDescription();
        view.setDrawingCacheEnabled(false);
        return temBitmap;
    }


    /**
     * 模糊bitmap
     *
     * @param context     上下文对象
     * @param bitmap      模糊前的bitmap
     * @param scaleRadius 模糊半径
     * @return 模糊后的bitmap
     */
    public static Bitmap rsBlur(Context context, Bitmap bitmap, int scaleRadius) {
        // Each call creates its own RenderScript context and destroys it before returning.
        RenderScript rs = RenderScript.create(context);
        Allocation overlayAlloc = Allocation.createFromBitmap(rs, bitmap);
        Allocation outPutAlloc = Allocation.createTyped(rs, overlayAlloc.getType());
        // The U8_4 element matches four 8-bit channels, so the input bitmap needs to be in that
        // layout, such as ARGB_8888.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setInput(overlayAlloc);
        // The intrinsic blur accepts a radius above 0 and at most 25.
        blur.setRadius(scaleRadius);
        blur.forEach(outPutAlloc);
        // The blurred pixels overwrite the caller's bitmap, which therefore must be mutable, and
        // that same object is returned.
        outPutAlloc.copyTo(bitmap);
        rs.destroy();
        return bitmap;
    }

    /**
     * @param path path
     * @return byte[]
     */
    public static byte[] readStream(String path) {
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // 每次最多读取1024byte
            while (-1 != (len = fileInputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            // 关闭输出流
            byteArrayOutputStream.close();
        } catch (IOException e) {
            // Errors are only printed, so a read failure after the file opens returns the bytes
            // collected so far.
            e.printStackTrace();
        } finally {
            // fis关闭
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 流内容转换成byte[]；文件无法打开时返回空数组
        return byteArrayOutputStream != null ? byteArrayOutputStream.toByteArray() : new byte[0];
    }
}
