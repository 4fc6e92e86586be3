/*
 * Walks SettingsActivity through an edit of each listed key. The new value first goes through the
 * preference's change listener, as its dialog would do on OK, and is then set on the preference;
 * Prefs must return it under that same key. Summaries are checked to follow the stored values.
 * HistoryActivity is then opened over two seeded places to check which entries its list keeps.
 */
package com.map.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import app.history.SavedPlace;
import app.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import res.IdRes;

/** 设置页：每一项都能改，且写在读取处用的键下。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    @SuppressWarnings("deprecation")
    public void eachSettingIsEditedUnderTheKeyItsReaderUses() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The altitude summary shows the stored value: 55.0 before any edit and 80.5 after.
        assertEquals("55.0", activity.findPreference("setting_altitude").getSummary().toString());
        String[][] edits = {{"setting_altitude", "80.5"}, {"setting_pos_history", "1"}, {"setting_walk", "1.5"},
                {"setting_run", "4.0"}, {"setting_bike", "12.0"}, {"setting_joystick_type", "1"},
                {"setting_amap_key", "k123"}};
        for (String[] e : edits) {
            // As the preference's dialog does on OK.
            Preference p = activity.findPreference(e[0]);
            // callChangeListener is protected on Preference, so it is reached by reflection. A
            // true result means the activity's listener accepts the value.
            assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(p, "callChangeListener",
                    ReflectionHelpers.ClassParameter.from(Object.class, e[1])));
            // Only list and edit-text preferences are expected here; any other type fails the
            // cast.
            if (p instanceof ListPreference) ((ListPreference) p).setValue(e[1]);
            else ((EditTextPreference) p).setText(e[1]);
            assertEquals(e[0], e[1], Prefs.get(activity).getString(e[0], null));
        }
        assertEquals("80.5", activity.findPreference("setting_altitude").getSummary().toString());
        assertEquals("按键摇杆", activity.findPreference("setting_joystick_type").getSummary().toString());

        // The history screen keeps one day now.
        HistoryActivityTest.place("昨天", "116.1", "39.1", 1.5);
        HistoryActivityTest.place("今天", "116.2", "39.2", 0.5);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(IdRes.history_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("今天", ((SavedPlace) list.getAdapter().getItem(0)).label);
    }
}
