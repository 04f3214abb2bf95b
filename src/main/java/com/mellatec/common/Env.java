/*
 * Caches the app version and device ID in static fields; both stay null until init is called with
 * a Context.
 */
package com.mellatec.common;

import android.content.Context;

import com.mellatec.common.lib.utils.DeviceUtils;

public class Env {

    public static String APP_VERSION;
    public static String DEVICE_ID;

    public static void init(Context context) {
        APP_VERSION = DeviceUtils.getVersion(context, context.getPackageName());
        DEVICE_ID = DeviceUtils.getDeviceID(context);
    }
}
