/*
 * Reads and writes string settings in one private SharedPreferences file, which is reached through
 * the App singleton, so it works only after App.onCreate has set the instance.
 */
package com.weldenix.htw.merchant.PreferManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldenix.htw.merchant.app.App;

public class PreferHelper {

    private static final String PREFER_NAME = "htw_merchant";

    private static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply makes the value visible to getString at once and writes it to disk in the
        // background.
        getPreferences().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }
}
