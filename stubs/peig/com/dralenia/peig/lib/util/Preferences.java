/*
 * Stand-in for the peIG client library (the maker's library, not served): only what the app calls.
 */
package com.dralenia.peig.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings: one SharedPreferences file, whatever Context is passed
 */
public final class Preferences {

	private static final String SETTINGS_FILE = "peig_settings";

	private Preferences() {
	}

	private static SharedPreferences settings(Context context) {
		return context.getApplicationContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * @return the saved value, or null when it is unset
	 */
	public static String readStringFromSettings(Context context, String key) {
		return settings(context).getString(key, null);
	}

	public static void writeToSettings(Context context, String key, String value) {
		settings(context).edit().putString(key, value).commit();
	}
}
