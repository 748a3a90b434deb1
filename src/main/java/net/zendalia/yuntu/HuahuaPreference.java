/*
 * A lazily created singleton over SharedPreferences. Every call looks up the named file through
 * HuahuaApplication.getInstance(), so the application must already exist. Each write commits
 * synchronously before returning.
 */
package net.zendalia.yuntu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: the shared "huahua" preferences, and named files for per-user
 * values (the file name being the uid).
 */
public class HuahuaPreference {

    private static final String DEFAULT_FILE = "huahua";

    private static HuahuaPreference sInstance;

    /**
     * Synchronized so that threads racing on the first call all get the same instance.
     */
    public static synchronized HuahuaPreference getInstance() {
        if (sInstance == null) {
            sInstance = new HuahuaPreference();
        }
        return sInstance;
    }

    /**
     * Opens the file in private mode; a file name not yet used starts out empty.
     */
    private SharedPreferences prefs(String file) {
        return HuahuaApplication.getInstance().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs(DEFAULT_FILE).getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs(DEFAULT_FILE).edit().putString(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return prefs(DEFAULT_FILE).getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs(DEFAULT_FILE).edit().putLong(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs(DEFAULT_FILE).edit().putInt(key, value).commit();
    }

    /**
     * The file-less overloads use the shared "huahua" file, while the others take a file name such
     * as a uid.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getBoolean(DEFAULT_FILE, key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        putBoolean(DEFAULT_FILE, key, value);
    }

    public boolean getBoolean(String file, String key, boolean defValue) {
        return prefs(file).getBoolean(key, defValue);
    }

    public void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).commit();
    }

    public void removeKey(String key) {
        prefs(DEFAULT_FILE).edit().remove(key).commit();
    }
}
