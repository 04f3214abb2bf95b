/*
 * Decodes a cached image file into a Bitmap at the requested size and reports the result through
 * the callback. If the first decode throws, it retries once at half the width and height. A
 * missing file is reported as null.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileUtils;

/**
 * Local image loading task. <br>
 * Loading pattern: If the local cached file exists, then loading it. If loading failed, reduce the
 * image size(1/4) and loading again. <br>
 */
public class LocalImageLoadTask extends ImageLoadTask {

    public LocalImageLoadTask(ImageLoadTaskInfo taskInfo, ImageLoadCallback imageCallback) {
        super(taskInfo, imageCallback);
    }

    @Override
    protected void onRun(ImageLoadTaskInfo taskInfo, ImageLoadCallback imageCallback) {

        Bitmap ret = null;

        String cacheFile = taskInfo.getCacheFilePath();
        if (FileUtils.fileExists(cacheFile)) {
            try {
                ret = BitmapUtils.decodeBitmap(cacheFile, taskInfo.getWidth(), taskInfo.getHeight());
            } catch (Throwable err) {
                try {
                    // Halves the sizes in the shared task info itself, so the callback sees the
                    // reduced size. Integer division turns 801 by 601 into 400 by 300.
                    taskInfo.setWidth(taskInfo.getWidth() / 2);
                    taskInfo.setHeight(taskInfo.getHeight() / 2);
                    ret = BitmapUtils.decodeBitmap(cacheFile, taskInfo.getWidth(), taskInfo.getHeight());
                } catch (Throwable reTry) {
                    reTry.printStackTrace();
                }
                err.printStackTrace();
            } finally {
                // The finally block runs the callback once whether the first decode succeeded, the
                // retry succeeded or both failed; in the last case the bitmap is null.
                imageCallback.onImageLoadFinished(taskInfo, ret);
            }
        } else {
            imageCallback.onImageLoadFinished(taskInfo, ret);
        }
    }
}
