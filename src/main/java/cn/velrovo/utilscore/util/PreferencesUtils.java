/*
 * Reads and writes one SharedPreferences file, which preferences() looks up again on every call.
 * UtilsCore must therefore have been built before the first call, or getContext throws. put
 * chooses the stored type from the value's runtime class, while the typed getters and putters go
 * straight to the matching SharedPreferences method. A key must be read back with the type it was
 * stored as.
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import cn.velrovo.utilscore.UtilsCore;

/**
 * The app's default SharedPreferences file (package name + "_preferences"), opened on the
 * UtilsCore context. Writes are applied asynchronously.
 */
public final class PreferencesUtils {

    /**
     * One Gson instance shared by all calls; it is used only for values that have no native
     * preference type.
     */
    private static final Gson gson = new Gson();

    private PreferencesUtils() {
    }

    /**
     * Strings, ints, longs, floats and booleans are stored as themselves; any other object is
     * stored as its Gson JSON string, which getString returns (parse it back with Gson).
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        if (value == null) {
            // A null value removes the key, so a later getter returns its default.
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            // Only the listed wrapper types are matched. A Double, Short or Byte falls to the Gson
            // branch, so put(k, 1.5) stores the string "1.5", and getInt on that key then throws
            // ClassCastException.
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, gson.toJson(value));
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a get
        // that follows in the same process already sees the new value.
        editor.apply();
    }

    public static int getInt(String key, int defaultValue) {
        // Reading a key that was stored with a different type throws ClassCastException; a missing
        // key returns defaultValue.
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences preferences() {
        Context context = UtilsCore.get().getContext();
        // MODE_PRIVATE limits the file to the app's own user id.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
