/*
 * Takes photos and videos with the system camera into timestamped files in the temp folder, and
 * turns a taken photo into a JPEG no wider than width. Each request method stores its target path
 * in a static of Constant before launching the camera, and the camera writes to that file through
 * a FileProvider uri granted for writing. handleCamera reads Constant.cameraPath, so it must run
 * only after requestSysCamera and its camera result. A newer request overwrites that path.
 */
package com.quick.core.util.device;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.quick.core.util.common.DateUtil;
import com.quick.core.util.constant.Constant;
import com.quick.core.util.io.FileSavePath;
import com.quick.jsbridge.api.UtilApi;
import com.quick.jsbridge.view.IQuickFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Takes photos and videos with the system camera into the temp folder (Constant.cameraPath,
 * Constant.videoPath) and scales a photo taken down to the width asked for.
 */
public class PhotoSelector {
    public interface CompressResult {
        void onComplete(String path);
    }

    /**
     * Largest width in pixels of a handled photo; a photo that is already narrower keeps its size.
     */
    private int width = 720;

    public void setWidth(int width) {
        this.width = width;
    }

    public void requestSysCamera(IQuickFragment fragment, int requestCode) {
        Context context = fragment.getPageControl().getContext();
        File file = newFile(context, ".jpg");
        Constant.cameraPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(context, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    public void requestSysVideo(IQuickFragment fragment, int requestCode) {
        Context context = fragment.getPageControl().getContext();
        File file = newFile(context, ".mp4");
        Constant.videoPath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(context, file));
        // The recording limit in seconds, taken from the options of the last cameraVideo call.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, UtilApi.videoDuration);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The photo at Constant.cameraPath, scaled to the width when wider, saved as JPEG.
     */
    public void handleCamera(CompressResult result, Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(Constant.cameraPath);
        // A missing or unreadable file is reported by its own path instead of failing.
        if (bitmap == null) {
            result.onComplete(Constant.cameraPath);
            return;
        }
        if (bitmap.getWidth() > width) {
            // Keeps the aspect ratio with integer math: a 4000x3000 photo at width 720 becomes 720
            // by 3000*720/4000 = 540.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
        }
        // Re-encodes into a new temp file even when nothing was scaled, and leaves the camera's
        // file in place.
        File out = newFile(context, ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            result.onComplete(out.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            // When the write fails, the caller still gets the original photo.
            result.onComplete(Constant.cameraPath);
        }
    }

    private static File newFile(Context context, String suffix) {
        // Names each file by the current time to the millisecond, followed by the suffix.
        return new File(FileSavePath.getTempFolder(context), DateUtil.convertDate(new Date(), "yyyyMMddHHmmssSSS") + suffix);
    }

    private static Uri uriFor(Context context, File file) {
        // The authority must match a FileProvider the app declares, and the file must lie under
        // that provider's configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider.install", file);
    }
}
