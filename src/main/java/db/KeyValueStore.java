/*
 * Each getInstance call builds a new wrapper, but the application's SharedPreferences for one name
 * is a single object in the process, so wrappers of the same name see each other's writes. Writes
 * use apply: memory changes at once, the disk later.
 */
package db;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

/**
 * A named key-value store kept in the application's SharedPreferences. The static getLong and
 * putLong use the default store.
 */
public class KeyValueStore {

    public static final String DEFAULT_NAME = "key_value_store";

    public final SharedPreferences prefs;

    public KeyValueStore(String name) {
        prefs = Utils.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static KeyValueStore getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static KeyValueStore getInstance(String name) {
        return new KeyValueStore(name);
    }

    /**
     * A key never written reads as 0, the same as a stored 0.
     */
    public static long getLong(String key) {
        return getInstance().prefs.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        getInstance().prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as an empty string, not null.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
