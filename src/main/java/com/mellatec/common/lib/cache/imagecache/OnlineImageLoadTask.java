package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.DownloadUtils;
import com.mellatec.common.lib.utils.FileUtils;

/**
 * Online image loading task. <br>
 * Loading pattern: Downloading the image to local, and then try to loading it. If loading failed,
 * reduce the image size(1/4) and loading again. If all the action failed, callback the parameter
 * bitmap with null. <br>
 */
public class OnlineImageLoadTask extends ImageLoadTask {

    public OnlineImageLoadTask(ImageLoadTaskInfo taskInfo, ImageLoadCallback imageCallback) {
        super(taskInfo, imageCallback);
    }

    @Override
    protected void onRun(ImageLoadTaskInfo taskInfo, ImageLoadCallback imageCallback) {

        Bitmap ret = null;

        String cacheFilePath = taskInfo.getCacheFilePath();
        // The image is always downloaded to the cache path before decoding, even if a cached file
        // already exists. A failed download reports a null bitmap.
        if (DownloadUtils.simpleDownload(taskInfo.getUrl(), cacheFilePath)) {
            // Success from the download is not taken as proof that the file exists, so it is
            // checked here.
            if (FileUtils.fileExists(cacheFilePath)) {
                try {
                    ret = BitmapUtils.decodeBitmap(cacheFilePath, taskInfo.getWidth(), taskInfo.getHeight());
                } catch (Throwable err) {
                    try {
                        // A single retry at half width and half height, which is a quarter of the
                        // pixels. taskInfo is changed in place, so the callback sees the reduced
                        // size.
                        taskInfo.setWidth(taskInfo.getWidth() / 2);
                        taskInfo.setHeight(taskInfo.getHeight() / 2);
                        ret = BitmapUtils.decodeBitmap(cacheFilePath, taskInfo.getWidth(), taskInfo.getHeight());
                    } catch (Throwable reTry) {
                        reTry.printStackTrace();
                    }
                    err.printStackTrace();
                } finally {
                    // The callback is always invoked exactly once on this path, with null if both
                    // decodes failed.
                    imageCallback.onImageLoadFinished(taskInfo, ret);
                }
            } else {
                imageCallback.onImageLoadFinished(taskInfo, ret);
            }
        } else {
            imageCallback.onImageLoadFinished(taskInfo, ret);
        }
    }

}
