// Stand-in for the voice channel SDK's Globals (the SDK can't be had): its debug log.
package com.taldelor.set;

import android.util.Log;

public class Globals {

    public static void logDebug(Object tag, String msg) {
        Log.d(tag instanceof String ? (String) tag : tag.getClass().getSimpleName(), msg);
    }
}
