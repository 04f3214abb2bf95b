/*
 * Caches display metrics once in init; dp2px and getWidthPixels throw NullPointerException if
 * called before it.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    private static DisplayMetrics sMetrics;

    public static void init(Context context) {
        sMetrics = context.getResources().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, then 5.
        return (int) (dp * sMetrics.density + 0.5f);
    }

    public static int getWidthPixels() {
        return sMetrics.widthPixels;
    }
}
