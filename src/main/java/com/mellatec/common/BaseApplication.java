/*
 * Holds the running Application in a static field from onCreate on; instance() returns null before
 * that.
 */
package com.mellatec.common;

import android.app.Application;

public class BaseApplication extends Application {

    private static BaseApplication sInstance;

    public static BaseApplication instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
