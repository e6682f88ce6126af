/*
 * Reads and writes boolean and string settings in one private SharedPreferences file. A missing
 * key reads as false or as an empty string.
 */
package com.talvalia.android.agriculture.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in one SharedPreferences file
 */
public class SpUtils {

	private static final String NAME = "agriculture";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read right after it sees the new value.
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}
}
