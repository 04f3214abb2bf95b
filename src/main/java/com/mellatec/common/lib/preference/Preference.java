/*
 * Wraps the app's default SharedPreferences behind static typed getters and setters. init must run
 * first: it stores the preferences and a single Editor that every put method shares, and until
 * then each accessor throws NullPointerException through the two private getters. Each put method
 * stages its value on the shared editor and then passes that same editor to
 * PreferencesUtils.apply. Listener registration goes straight to the stored preferences.
 */
package com.mellatec.common.lib.preference;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mellatec.common.lib.utils.PreferencesUtils;

import java.util.Set;

public class Preference {

    private static SharedPreferences mSharedPreferences;
    /**
     * Created once in init and reused by every put method, rather than calling edit() for each
     * write.
     */
    private static SharedPreferences.Editor mEditor;
    /**
     * Checked by both private getters; only init sets it, and nothing clears it.
     */
    private static boolean mIsInited = false;

    @SuppressLint("CommitPrefEdits")
    public static void init(Context context) {
        // Calling init again replaces both the preferences and the shared editor.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
        mIsInited = true;
    }

    private static SharedPreferences getSharedPreferences() {
        if (mIsInited) {
            return mSharedPreferences;
        } else {
            // The missing-init case is reported as a NullPointerException, not an
            // IllegalStateException, so any caller that catches it depends on that type.
            throw new NullPointerException("do init(Context context) before work");
        }
    }

    private static SharedPreferences.Editor getEditor() {
        if (mIsInited) {
            return mEditor;

        } else {
            throw new NullPointerException("do init(Context context) before work");
        }
    }

    public static boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    public static int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    @TargetApi(11)
    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return getSharedPreferences().getStringSet(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return getSharedPreferences().getFloat(key, defValue);
    }

    public static void putInt(String key, int value) {
        // The order matters: the value is staged first, then the same shared editor is handed to
        // apply.
        getEditor().putInt(key, value);
        PreferencesUtils.apply(getEditor());
    }

    public static void putLong(String key, long value) {
        getEditor().putLong(key, value);
        PreferencesUtils.apply(getEditor());
    }

    public static void putString(String key, String value) {
        getEditor().putString(key, value);
        PreferencesUtils.apply(getEditor());
    }

    @TargetApi(11)
    public static void putStringSet(String key, Set<String> value) {
        getEditor().putStringSet(key, value);
        PreferencesUtils.apply(getEditor());
    }

    public static void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
        PreferencesUtils.apply(getEditor());
    }

    public static void putFloat(String key, float value) {
        getEditor().putFloat(key, value);
        PreferencesUtils.apply(getEditor());
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The platform holds these listeners weakly, so the caller must keep its own reference or
        // callbacks may stop.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
