/*
 * Initializes the Vitamio video library on a new background thread, then runs the caller's
 * callback on the main thread. A null callback is rejected at once, before any thread starts.
 */
package com.melmenex.koreanclass.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.vov.vitamio.Vitamio;

/**
 * 用来初始化视频播放解码器的
 */

public class VideoCodecChecker {

    public static void check(final Context context, final Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback should not be null");
        }
        // This Handler is bound to the main looper, so the callback runs on the UI thread whatever
        // thread calls check.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {

            @Override
            public void run() {
                try {

                    if (!Vitamio.isInitialized(context)) {
                        Vitamio.initialize(context, context.getResources().getIdentifier("libarm", "raw", context.getPackageName()));
                    }

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onVideoCodecCheckFinished();
                        }

                    });
                } catch (Throwable e) {
                    // On any Throwable the trace is printed and the callback is never posted, so
                    // callers get no signal of failure.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public interface Callback {
        void onVideoCodecCheckFinished();
    }

}
