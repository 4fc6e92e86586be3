/*
 * Loads the settings screen from XML and, for each listed text preference, shows its current value
 * as the summary. The summary is updated whenever the user saves a new value.
 */
package com.map.pocket;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

/**
 * 设置页：写入默认 SharedPreferences（Prefs.get 读的同一份）。
 */
public class SettingsActivity extends PreferenceActivity {

    private static final String[] TEXT_KEYS = {
            "setting_altitude", "setting_walk", "setting_run", "setting_bike",
            "setting_pos_history", "setting_amap_key", "setting_search_address", "setting_geocode_address"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // 文本项的摘要显示当前值
        for (String key : TEXT_KEYS) {
            // Each key must exist in R.xml.settings as an EditTextPreference for this cast and the
            // calls after it.
            EditTextPreference pref = (EditTextPreference) findPreference(key);
            pref.setSummary(summaryOf(pref.getText()));
            pref.setOnPreferenceChangeListener((p, value) -> {
                p.setSummary(summaryOf((String) value));
                // Returning true lets the new value be saved.
                return true;
            });
        }
    }

    private static String summaryOf(String value) {
        // Null or empty text shows the not-filled placeholder.
        return TextUtils.isEmpty(value) ? "未填写" : value;
    }
}
