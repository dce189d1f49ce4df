package com.alnevia.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The device's identifier: its ANDROID_ID, or else an ID made once and kept in the app's
 * preferences.
 */
public class UDID {

    private static final String PREFS_NAME = "udid";

    public String getUDID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(PREFS_NAME, null);
        if (id == null) {
            id = Utils.genUUID();
            prefs.edit().putString(PREFS_NAME, id).apply();
        }
        return id;
    }
}
