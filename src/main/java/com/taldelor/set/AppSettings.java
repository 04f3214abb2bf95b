/*
 * Reads feature flags from the app's default SharedPreferences and holds the static server base
 * URL that UserService appends "/user" to.
 */
package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
    private final SharedPreferences preferences;

	/**
	 * Static and public, so any code can change the endpoint for every later request.
	 */
	public static String baseUrl = "http://chat-api.example:8081/respApi";
    public AppSettings(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public boolean isEnabled() {
    	// Returns true whatever the stored preferences say.
    	return true;
    }
    public boolean isFecEnabled() {
        // Returns false until a "fecflag" preference is saved.
        return preferences.getBoolean("fecflag", false);
    }

    public boolean isBackgroundServiceEnabled() {
        // Returns true if no "bgservice" preference is stored.
        return preferences.getBoolean("bgservice", true);
    }
}
