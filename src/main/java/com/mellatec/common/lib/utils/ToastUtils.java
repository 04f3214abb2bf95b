/*
 * Keeps one shared Toast, so each show replaces the text on screen instead of queuing another
 * toast. init must run before any show.
 */
package com.mellatec.common.lib.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * @description Toast统一使用这个类无论多长时间都显示最后一次的信息
 */
public class ToastUtils {

    private static Toast mToast;

    public static void init(Context context) {
        mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static Toast getToast() {
        if (mToast == null)
            throw new NullPointerException("call init before using toast");
        // The duration and the bottom placement 80 pixels up are reset on every call, which
        // overrides the short duration set in init.
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.BOTTOM, 0, 80);
        return mToast;
    }

    public static void show(int resId) {
        getToast().setText(resId);
        getToast().show();
    }

    public static void show(CharSequence text) {
        getToast().setText(text);
        getToast().show();
    }


}
