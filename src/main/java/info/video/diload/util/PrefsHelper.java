/*
 * Each getInstance call builds a new wrapper over the named preferences file. put stores an int in
 * the background with apply, and getInt reads it back, with the default when the key is absent.
 */
package info.video.diload.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences of one name, on the application kept by DownloadUtil.init.
 */
public class PrefsHelper {
    private final SharedPreferences prefs;

    private PrefsHelper(String name) {
        // Reads DownloadUtil's application at construction, so init must have run first.
        prefs = DownloadUtil.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(String name) {
        return new PrefsHelper(name);
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
}
