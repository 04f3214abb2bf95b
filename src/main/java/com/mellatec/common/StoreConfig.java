/*
 * Builds cache paths for images, objects and audio under the app's external cache directory, or
 * under the internal cache when there is none.
 */
package com.mellatec.common;

import android.content.Context;

import java.io.File;

public class StoreConfig {

    private static String getExternalCachePath(Context context, String name) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available; only a path
        // string is built here and no folder is created, e.g. <cache dir>/image.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath() + File.separator + name;
    }

    public static String getExternalImageCachePath(Context context) {
        return getExternalCachePath(context, "image");
    }

    public static String getExternalObjectCachePath(Context context) {
        return getExternalCachePath(context, "object");
    }

    public static String getExternalAudioCachePath(Context context) {
        return getExternalCachePath(context, "audio");
    }
}
