/*
 * Keeps the application Context from init for package and connectivity queries; each method needs
 * init to have run first.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EnvironmentUtils {

    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application Context rather than the one passed in, so a passed Activity is not
        // held in a static field.
        sContext = context.getApplicationContext();
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }

    public static class Network {

        public static boolean isNetWorkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or no active network both count as not connected.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * 2 for Wi-Fi, 1 for any other connected network, 0 when none is connected.
         */
        public static int type() {
            ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
        }
    }
}
