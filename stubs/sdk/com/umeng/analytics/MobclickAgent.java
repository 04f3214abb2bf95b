// Stand-in for the analytics SDK's MobclickAgent: it records the calls, nothing more.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    /**
     * The analytics SDK has no such list. Here each call is kept as text, such as "onResume
     * MainActivity", for tests to read.
     */
    public static final List<String> CALLS = new ArrayList<String>();

    private static synchronized void record(String call) {
        CALLS.add(call);
    }

    public static void setAutoLocation(boolean enable) {
        record("setAutoLocation " + enable);
    }

    public static void setDebugMode(boolean debug) {
        record("setDebugMode " + debug);
    }

    public static void updateOnlineConfig(Context context) {
        record("updateOnlineConfig");
    }

    public static void onResume(Context context) {
        record("onResume " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context, String appKey, String channelId) {
        record("onResume " + context.getClass().getSimpleName() + " " + appKey + " " + channelId);
    }

    public static void onPause(Context context) {
        record("onPause " + context.getClass().getSimpleName());
    }
}
