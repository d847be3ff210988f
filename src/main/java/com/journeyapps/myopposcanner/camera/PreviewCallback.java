package com.journeyapps.myopposcanner.camera;

import com.journeyapps.myopposcanner.SourceData;

/**
 * Callback for camera previews.
 */
public interface PreviewCallback {
    void onPreview(SourceData sourceData);

    void onPreviewError(Exception e);
}
