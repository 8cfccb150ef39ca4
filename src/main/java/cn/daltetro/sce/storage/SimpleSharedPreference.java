/*
 * Thin wrapper over one private SharedPreferences file. It offers typed get and put pairs for ints
 * and strings, plus a put for booleans. Each put writes a single key and applies it.
 */
package cn.daltetro.sce.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的简单键值存储
 */
public class SimpleSharedPreference {
    private static final String PREFERENCE_NAME = "sce_preference";

    private SharedPreferences mPreferences;

    /**
     * Builds a new wrapper on each call. Android returns the same underlying preferences object
     * for the same name, so all wrappers see one another's writes.
     */
    public static SimpleSharedPreference getInstance(Context context) {
        return new SimpleSharedPreference(context);
    }

    private SimpleSharedPreference(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public int get(String key, int defaultValue) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return mPreferences.getInt(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void put(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right afterwards already sees the new value.
        mPreferences.edit().putInt(key, value).apply();
    }

    public void put(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
