package com.IxdaZo.VMS;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the one preferences file Constants.SharedPreferenceName. The
 * services run in processes of their own, so the file is opened for multi-process use and read
 * anew on each call: every read sees what another process has committed.
 */
public class MMMSharedPreferences {

    private final Context context;

    public MMMSharedPreferences(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(Constants.SharedPreferenceName, Context.MODE_MULTI_PROCESS);
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }
}
