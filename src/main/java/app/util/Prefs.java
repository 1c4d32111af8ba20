/*
 * Wraps the default SharedPreferences of the context held by AppContext, so AppContext.setContext
 * must run before any call. Each getter returns the stored value or the given default. Each setter
 * writes through apply, which updates memory at once and saves to disk without blocking. Integer
 * lists are stored as comma-joined strings, and the article order is an int under its own key.
 */
package app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class Prefs {

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void clear() {
        getPreferences().edit().clear().apply();
    }

    // Integer lists are stored as comma-separated text; an unset key gives an empty list.
    public static ArrayList<Integer> getIntegerList(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        // TextUtils.split on "" gives an empty array, so an unset or empty key yields an empty
        // list; "3,7" gives [3, 7]. A piece that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        for (String item : TextUtils.split(getPreferences().getString(key, ""), ",")) {
            list.add(Integer.valueOf(item));
        }
        return list;
    }

    public static void putIntegerList(String key, List<Integer> list) {
        // A null list stores null, which SharedPreferences treats as removing the key, so a later
        // read gives an empty list.
        getPreferences().edit().putString(key, list == null ? null : TextUtils.join(",", list)).apply();
    }

    // 1 default order, 2 alphabetical, 3 distance to the guide's place, 4 distance to the GPS position
    public static int getArticlesOrder() {
        // An unset key reads as 1, the default order.
        return getPreferences().getInt("articlesorder", 1);
    }

    public static void setArticlesOrder(int order) {
        getPreferences().edit().putInt("articlesorder", order).apply();
    }
}
