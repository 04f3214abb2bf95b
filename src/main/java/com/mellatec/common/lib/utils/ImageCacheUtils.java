package com.mellatec.common.lib.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.imagecache.ImageLoadTaskInfo;

/**
 * Binds ImageCache results to ImageViews. The view's tag holds the latest requested URL or path,
 * so a load that finishes after the view was given another source is not shown.
 */
public class ImageCacheUtils {
    
    /**
     * request Image        
     * @param iv The image view to display image
     * @param url original URL
     * @param resizeWidth  must be >= 0
     * @param resizeHeight must be >= 0
     * @param defaultResId default Image Resource when loading
     */
    public static void requestImage(final ImageView iv, String url, int resizeWidth, int resizeHeight, final int defaultResId) {
        // An empty URL or a negative size shows only the default resource and starts no load.
        if (resizeWidth >= 0 && resizeHeight >= 0 && !TextUtils.isEmpty(url)) {
            final String urlString = url;
            // Must be set before any load starts, because the callback compares the finished
            // task's URL with this tag.
            iv.setTag(urlString);

            // On a cache hit the bitmap is set synchronously and no load is started.
            Bitmap bitmap = ImageCache.getInstance().get(url, null, resizeWidth, resizeHeight);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
            } else {
                // The default resource is shown while loading. It is also shown if the load
                // returns no bitmap.
                iv.setImageResource(defaultResId);
                
                ImageCache.getInstance().loadImage(url, null, resizeWidth, resizeHeight,
                        new ImageCache.CallBack() {
                            @Override
                            public void onLoadFinished(ImageLoadTaskInfo task, Bitmap bitmap) {
                                if (bitmap != null) {
                                    if (task.getUrl().equals(iv.getTag())) {
                                        iv.setImageBitmap(bitmap);
                                    }
                                } else {
                                    iv.setImageResource(defaultResId);
                                }
                            }
                        });
            }
        } else {
            iv.setImageResource(defaultResId);
        }
    }
    
    /**
     * request Image       
     * @param iv The image view to display image
     * @param url original URL
     * @param resizeWidth  must be >= 0
     * @param resizeHeight must be >= 0
     * @param defaultResId default Image Resource when loading
     * @param cb callback
     */
    public static void requestImage(final ImageView iv, String url, int resizeWidth, int resizeHeight, final int defaultResId, final ImageCache.CallBack cb) {
        if (resizeWidth >= 0 && resizeHeight >= 0 && !TextUtils.isEmpty(url)) {
            final String urlString = url;
            iv.setTag(urlString);

            Bitmap bitmap = ImageCache.getInstance().get(url, null, resizeWidth, resizeHeight);
            if (bitmap != null) {
                iv.setImageBitmap(bitmap);
                
                if (cb != null) {
                    // On a cache hit cb gets a null task. Callers must not rely on the task
                    // argument.
                    cb.onLoadFinished(null, bitmap);
                }
            } else {
                iv.setImageResource(defaultResId);
                
                ImageCache.getInstance().loadImage(url, null, resizeWidth, resizeHeight,
                        new ImageCache.CallBack() {
                            @Override
                            public void onLoadFinished(ImageLoadTaskInfo task, Bitmap bitmap) {
                                if (bitmap != null) {
                                    if (task.getUrl().equals(iv.getTag())) {
                                        iv.setImageBitmap(bitmap);
                                    }
                                    // cb gets a null task, and is called even when the view's tag
                                    // now holds another URL. It is never called when the load
                                    // returns no bitmap.
                                    if (cb != null) {
                                        cb.onLoadFinished(null, bitmap);
                                    }
                                } else {
                                    iv.setImageResource(defaultResId);
                                }
                            }
                        });
            }
        } else {
            iv.setImageResource(defaultResId);
        }
    }
    
    
    /**
     * request a local image file
     * @param iv The image view to display image
     * @param localPath Local file path
     * @param resizeWidth  must be >= 0
     * @param resizeHeight must be >= 0
     * @param defaultResId default Image Resource when loading
     */
    public static void requestLocalImage(final ImageView iv, final String localPath, int resizeWidth, int resizeHeight, final int defaultResId) {
        if (resizeWidth >= 0 && resizeHeight >= 0 && !TextUtils.isEmpty(localPath)) {
            // No synchronous cache lookup is made for local files. The path itself is the tag, and
            // the callback compares against it.
            iv.setTag(localPath);

            ImageCache.getInstance().loadImageFromLocal(localPath, resizeWidth, resizeHeight,
                    new ImageCache.CallBack() {
                        @Override
                        public void onLoadFinished(ImageLoadTaskInfo task, Bitmap bitmap) {
                            if (bitmap != null) {
                                if (localPath.equals(iv.getTag())) {
                                    iv.setImageBitmap(bitmap);
                                }
                            } else {
                                iv.setImageResource(defaultResId);
                            }
                        }
                    });
        } else {
            iv.setImageResource(defaultResId);
        }
    }
    
    /**
     * request Image and display image as background        
     * @param iv The image view to display image
     * @param url original URL
     * @param resizeWidth  must not be 0
     * @param resizeHeight must not be 0
     * @param defaultResId default Image Resource when loading
     */
    @SuppressLint("NewApi")
    public static void requestBackgroundImage(final ImageView iv, String url, int resizeWidth, int resizeHeight, final int defaultResId) {
        // Only zero sizes are rejected here. Negative sizes are passed on to ImageCache.
        // setBackground needs API 16, which is why NewApi is suppressed.
        if (resizeWidth != 0 && resizeHeight != 0 && !TextUtils.isEmpty(url)) {
            final String urlString = url;
            iv.setTag(urlString);

            Bitmap bitmap = ImageCache.getInstance().get(url, null, resizeWidth, resizeHeight);
            if (bitmap != null) {
                // The image is drawn as the view's background, not its content, so the default
                // also goes through setBackgroundResource.
                iv.setBackground(new BitmapDrawable(bitmap));
            } else {
                iv.setBackgroundResource(defaultResId);
                
                ImageCache.getInstance().loadImage(url, null, resizeWidth, resizeHeight,
                        new ImageCache.CallBack() {
                            @Override
                            public void onLoadFinished(ImageLoadTaskInfo task, Bitmap bitmap) {
                                if (bitmap != null) {
                                    if (task.getUrl().equals(iv.getTag())) {
                                        iv.setBackground(new BitmapDrawable(bitmap));
                                    }
                                } else {
                                    iv.setBackgroundResource(defaultResId);
                                }
                            }
                        });
            }
        } else {
            iv.setBackgroundResource(defaultResId);
        }
    }
}
