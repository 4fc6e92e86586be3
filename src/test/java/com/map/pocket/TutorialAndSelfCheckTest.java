/*
 * Checks two screens by walking their view trees by index. For TutorialActivity, the content
 * column is counted, the tutorial_seen flag must be set just by opening it, and the dismiss row
 * must finish it. SelfCheckActivity is read through states and summary, which assume a fixed
 * layout: child 1 of self_check_list is the summary text, and child 2 holds the rows, one at every
 * even index. Device state is then changed through Robolectric shadows and the activity is paused
 * and resumed, after which each row's status is clicked and the settings action it starts is
 * compared.
 */
package com.map.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import res.IdRes;

/** 使用教程页与开工前自检页。 */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndSelfCheckTest {

    @Test
    public void tutorialBuildsStepsAndMarksSeen() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        LinearLayout content = activity.findViewById(IdRes.tutorialContent);
        // intro, 9 steps, FAQ title and card, "知道了", footer
        assertEquals(14, content.getChildCount());
        assertEquals("11 FAQs with 10 dividers", 21, ((ViewGroup) content.getChildAt(11)).getChildCount());
        assertTrue(Prefs.get(activity).getBoolean("tutorial_seen", false));
        TextView dismiss = (TextView) content.getChildAt(12);
        assertEquals("知道了", dismiss.getText().toString());
        dismiss.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Status texts of the rows, in screen order. */
    private static String states(SelfCheckActivity activity) {
        // Stepping by 2 skips the children between rows. For each row, the status text is the
        // third child of its first child group.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(IdRes.self_check_list)).getChildAt(2);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i += 2) out.add(status(list, i).getText().toString());
        return String.join(",", out);
    }

    private static TextView status(ViewGroup list, int i) {
        return (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getChildAt(2);
    }

    private static String summary(SelfCheckActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(IdRes.self_check_list)).getChildAt(1)).getText().toString();
    }

    @Test
    public void selfCheckShowsEachStateAndSummaryAndOpensSystemScreens() {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<SelfCheckActivity> controller = Robolectric.buildActivity(SelfCheckActivity.class).setup();
        SelfCheckActivity activity = controller.get();
        // mock app, location, WLAN, overlay, notifications, battery, auto-start
        assertEquals("去设置,去开启,去开启,去开启,已开启,去开启,去设置", states(activity));
        // Of the seven states, only the four 去开启 rows are counted. The two 去设置 rows are not
        // counted, and the notifications row already shows 已开启.
        assertEquals("开工前自检 · 4 项未开启", summary(activity));

        // Granting fine location and turning Wi‑Fi off flip the location and WLAN rows, so the
        // WLAN row counts as done when Wi‑Fi is disabled.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(application.getPackageName(), true);
        // Only a pause and a resume are run, so the rows are evaluated again on resume.
        controller.pause().resume();
        assertEquals("去设置,已开启,已开启,已开启,已开启,已开启,去设置", states(activity));
        assertEquals("开工前自检 · 黄点已清 · 灰点 2 项需自己确认", summary(activity));

        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(IdRes.self_check_list)).getChildAt(2);
        // There is one expected action per row, in screen order. The location row starts no
        // activity, so null is expected there. getNextStartedActivity removes the intent it
        // returns, so each loop step sees only what its own click started.
        String[] actions = {"android.settings.APPLICATION_DEVELOPMENT_SETTINGS", null, "android.settings.WIFI_SETTINGS",
                "android.settings.action.MANAGE_OVERLAY_PERMISSION", "android.settings.APP_NOTIFICATION_SETTINGS",
                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", "android.settings.APPLICATION_DETAILS_SETTINGS"};
        for (int k = 0; k < actions.length; k++) {
            status(list, 2 * k).performClick();
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(actions[k], next == null ? null : next.getAction());
        }
    }
}
