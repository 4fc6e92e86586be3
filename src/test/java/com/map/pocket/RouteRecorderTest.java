/*
 * Tests the route card opened from the menu sheet, reusing MainActivityTest's helpers. One test
 * edits waypoints and checks the card text and hints with no mock running. The other starts
 * MockService directly, binds the activity to it and watches a walk along the route until it
 * reaches the end. Expected distances come from RouteRecorder's own functions.
 */
package com.map.pocket;

import static com.map.pocket.MainActivityTest.hint;
import static com.map.pocket.MainActivityTest.launch;
import static com.map.pocket.MainActivityTest.menu;
import static com.map.pocket.MainActivityTest.picked;
import static com.map.pocket.MainActivityTest.runUntil;
import static com.map.pocket.MainActivityTest.status;
import static com.map.pocket.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.map.RouteRecorder;
import app.prefs.Prefs;

import com.map.pocket.service.MockService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 路线卡片：菜单打开，点途经点、撤销、清空、完成；模拟在跑时沿线走的进度与到达。 */
@RunWith(RobolectricTestRunner.class)
public class RouteRecorderTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private ServiceController<MockService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String total(GeoPoint from, GeoPoint to) {
        // Uses RouteRecorder's own distance and formatting, so the expected string follows
        // whatever unit and rounding the card applies.
        return RouteRecorder.formatDistance(RouteRecorder.distanceBetween(
                from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()));
    }

    @Test
    public void cardAddsUndoesClearsAndFinishes() {
        // Set here because MainActivityTest's @Before method does not run for this class.
        Prefs.get(ctx).edit().putBoolean("KEY_SHOWN_FREE_TIP", true).apply();
        MainActivity activity = launch(null);
        menu(activity, R.id.F1);
        View card = activity.findViewById(R.id.a1);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("依次点途经点，点完按「开始沿线走」", hint(activity));
        activity.findViewById(R.id.routeSimStartBtn).performClick();
        // Starting with no waypoints only shows a hint.
        assertEquals("先在地图上点至少一个途经点", hint(activity));

        // Taps and long-presses become waypoints, not a selection.
        GeoPoint a = tap(activity, .3f, .3f, false), b = tap(activity, .6f, .6f, true);
        // Two points give a total equal to the single leg from a to b.
        assertEquals("2 个点 · 全程 " + total(a, b), text(activity, R.id.routeInfo));
        // In route mode, taps add waypoints and leave the selection empty.
        assertTrue(status(activity).startsWith("未选择位置"));
        activity.findViewById(R.id.routeSimStartBtn).performClick();
        // Even with waypoints, the walk needs a running mock, and none runs here.
        assertEquals("模拟还没启动：先点底部主按钮开始模拟，再回来按这里", hint(activity));

        activity.findViewById(R.id.routeUndoBtn).performClick();
        // Undo removes b; a single point has no leg, so the total is 0 m.
        assertEquals("1 个点 · 全程 0 m", text(activity, R.id.routeInfo));
        tap(activity, .6f, .6f, false);
        activity.findViewById(R.id.routeClearBtn).performClick();
        assertEquals("还没选点 · 在地图上点一下开始", text(activity, R.id.routeInfo));

        activity.findViewById(R.id.routeFinishBtn).performClick();
        // Finish hides the card, and taps return to selecting a point.
        assertEquals(View.GONE, card.getVisibility());
        GeoPoint p = tap(activity, .5f, .5f, false);
        assertEquals(picked(p.getLatitude(), p.getLongitude()), status(activity));
    }

    @Test
    public void walkWithRunningMockShowsProgressAndArrival() throws Exception {
        // A mock already runs (started past the gate, from the service itself); the app rebinds to it on launch.
        GeoPoint start = new GeoPoint(39.909, 116.397);
        Intent intent = new Intent(ctx, MockService.class).putExtra("LNG_VALUE", start.getLongitude())
                .putExtra("LAT_VALUE", start.getLatitude()).putExtra("ALT_VALUE", 55.0);
        // Creates the service and delivers one start command with start id 1, carrying the start
        // point and an altitude of 55.0.
        service = Robolectric.buildService(MockService.class, intent).create().startCommand(0, 1);
        // The activity's bindService then receives this instance's binder, so it talks to the
        // service started above.
        shadowOf(ctx).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, MockService.class), service.get().onBind(intent));
        Prefs.get(ctx).edit().putBoolean("KEY_SHOWN_FREE_TIP", true).putBoolean("mock_running", true)
                .putString("setting_walk", "50").apply();
        MainActivity activity = launch(null);
        // Runs the posts queued by the bind before the label is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.o), text(activity, R.id.p));

        menu(activity, R.id.F1);
        // One tap gives one point, but the expected total runs from the mocked start to the tap,
        // so the mock's position acts as the route's origin.
        GeoPoint end = tap(activity, .5f, .2f, false);
        String total = total(start, end);
        assertEquals("1 个点 · 全程 " + total, text(activity, R.id.routeInfo));
        activity.findViewById(R.id.routeSimStartBtn).performClick();
        assertEquals("开始沿线走 · 50.0 m/s", hint(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routeStopPanel).getVisibility());

        // Waits until the traveled text reads exactly 50 m, one second's worth at 50 m/s, out of
        // the full total.
        runUntil(() -> ("已走 50 m / " + total).equals(text(activity, R.id.traveledText)));
        runUntil(() -> "已到达终点，位置停在路线末端".equals(hint(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routeStartPanel).getVisibility());
        // The last position saved to preferences matches the tapped end within 1e-9, so the walk
        // stops exactly on the final waypoint.
        assertEquals(end.getLatitude(), Double.parseDouble(Prefs.get(ctx).getString("svc_last_lat", "")), 1e-9);
    }
}
