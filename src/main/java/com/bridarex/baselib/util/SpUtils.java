/*
 * Every read and write goes through prefs, so the typed setters, put, get and the typed getters
 * all see the same private file. Writes use apply, which updates the in-memory values at once and
 * saves them to disk in the background. get reads the raw map so it can turn a value of any type
 * into text. The typed getters need the value to have been stored under that same type.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session values (USERUID, TOKEN, ...), in one SharedPreferences
 * file. A missing key reads as "", false or 0.
 */
public class SpUtils {

    public static final String FILE_NAME = "sp_utils";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value of any type as text, or "" when there is none. */
    public static String get(Context context, String key) {
        // Reading the whole map avoids the ClassCastException a typed getter throws for a value
        // stored under another type; an int 3 reads as "3".
        Object value = prefs(context).getAll().get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** Stores a String, Boolean, Integer, Long or Float as itself, anything else as its text. */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // For a null value, putString removes the key, so a later get gives "".
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }

    public static String getString(Context context, String key) {
        // A key that put stored as an Integer, Boolean, Long or Float makes this throw
        // ClassCastException instead of returning "".
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
