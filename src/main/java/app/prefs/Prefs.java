/*
 * Returns the app's default SharedPreferences for any context, the store shared by the settings
 * screen, the heartbeat and the service.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 默认 SharedPreferences（设置页写的同一份）。
 */
public final class Prefs {

    private Prefs() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
