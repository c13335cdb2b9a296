/*
 * Wraps one app-private preferences file, named after the package, in static string reads and
 * writes. init must run before either, because until then the field is null.
 */
package com.bridania.regin.wireless.charger.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings as strings: thresholds, server login and the picked charger address.
 */
public class SharedPref {

    private static SharedPreferences mSharedPref;

    public static void init(Context context) {
        // Using the application context means the static field keeps no activity alive.
        mSharedPref = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        mSharedPref.edit().putString(key, value).apply();
    }
}
