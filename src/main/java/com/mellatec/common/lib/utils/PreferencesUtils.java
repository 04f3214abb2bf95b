/*
 * Saves a SharedPreferences editor's changes asynchronously through apply.
 */
package com.mellatec.common.lib.utils;

import android.content.SharedPreferences;

public class PreferencesUtils {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
