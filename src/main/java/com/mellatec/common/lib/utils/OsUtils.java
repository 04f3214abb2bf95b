/*
 * Reports whether the device's API level is at least Ice Cream Sandwich or Jelly Bean.
 */
package com.mellatec.common.lib.utils;

import android.os.Build;

public class OsUtils {

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
