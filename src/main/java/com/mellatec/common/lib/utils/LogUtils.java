/*
 * Wraps android.util.Log so that message text begins with the fixed PREFIX, and lets one static
 * switch silence the debug, info, verbose and warning levels while error output is always written.
 * Each level has overloads for a plain message, a message with a Throwable, and a String.format
 * pattern with arguments. The Throwable-only warning overload logs without the prefix.
 */
package com.mellatec.common.lib.utils;

import android.util.Log;

/**
 * @description 自定义日志打印工具类
 */
public final class LogUtils {
    private static final String PREFIX = "韩语教室:";
    /**
     * Process-wide switch read by every non-error method. It starts true, so logging stays on
     * until setEnable(false) is called.
     */
    private static boolean mLogEnable = true;

    public static void setEnable(boolean isEnable) {
        mLogEnable = isEnable;
    }

    public static void d(String tag, String message) {
        if (mLogEnable)
            Log.d(tag, PREFIX + message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (mLogEnable)
            Log.d(tag, PREFIX + message, throwable);
    }

    /**
     * PREFIX is joined to the pattern before formatting, so it becomes part of the format string.
     * A call with exactly a message and a Throwable binds to the overload above rather than this
     * varargs one.
     */
    public static void d(String tag, String format, Object... args) {
        if (mLogEnable)
            Log.d(tag, String.format(PREFIX + format, args));
    }

    public static void w(String tag, String message) {
        if (mLogEnable)
            Log.w(tag, PREFIX + message);
    }

    public static void w(String tag, Throwable throwable) {
        if (mLogEnable)
            Log.w(tag, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (mLogEnable)
            Log.w(tag, PREFIX + message, throwable);
    }

    public static void w(String tag, String format, Object... args) {
        if (mLogEnable)
            Log.w(tag, String.format(PREFIX + format, args));
    }

    /**
     * Error methods skip the mLogEnable check, so they still write after setEnable(false).
     */
    public static void e(String tag, String message) {
        Log.e(tag, PREFIX + message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, PREFIX + message, throwable);
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(PREFIX + format, args));
    }

    public static void i(String tag, String message) {
        if (mLogEnable)
            Log.i(tag, PREFIX + message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (mLogEnable)
            Log.i(tag, PREFIX + message, throwable);
    }

    public static void i(String tag, String format, Object... args) {
        if (mLogEnable)
            Log.i(tag, String.format(PREFIX + format, args));
    }

    public static void v(String tag, String message) {
        if (mLogEnable)
            Log.v(tag, PREFIX + message);
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (mLogEnable)
            Log.v(tag, PREFIX + message, throwable);
    }

    public static void v(String tag, String format, Object... args) {
        if (mLogEnable)
            Log.v(tag, String.format(PREFIX + format, args));
    }
}
