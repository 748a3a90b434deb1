/*
 * Wraps one private SharedPreferences file; each getter returns the value stored under the enum
 * constant's name or the given default, and each setter saves through apply(), which writes to
 * disk in the background.
 */
package com.duowan.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file; the keys are enum constants, stored under their names.
 */
public class PrefUtil {
	private final SharedPreferences mPref;

	public PrefUtil(Context context, String fileName) {
		mPref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public String getString(Enum<?> key, String defValue) {
		// Two constants of different enums with the same name share one entry.
		return mPref.getString(key.name(), defValue);
	}

	public void setString(Enum<?> key, String value) {
		mPref.edit().putString(key.name(), value).apply();
	}

	public boolean getBoolean(Enum<?> key, boolean defValue) {
		return mPref.getBoolean(key.name(), defValue);
	}

	public void setBoolean(Enum<?> key, boolean value) {
		mPref.edit().putBoolean(key.name(), value).apply();
	}

	public int getInt(Enum<?> key, int defValue) {
		return mPref.getInt(key.name(), defValue);
	}

	public void setInt(Enum<?> key, int value) {
		mPref.edit().putInt(key.name(), value).apply();
	}
}
