/*
 * Exercises MockService directly from its start command. start builds the service with a Beijing
 * point as extras and calls onBind to get the binder. The test providers are read back as
 * last-known fixes from LocationManager, and idle moves the main looper clock forward so the
 * service's timed feeds and route steps run. Floating controls are found among the views the
 * WindowManager shadow has recorded, after showControls grants the overlay permission and asks for
 * them. The @After hook destroys any service still held, so providers, windows and heartbeat don't
 * carry over between tests.
 */
package com.map.pocket.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import app.geo.CoordinateTransform;
import app.geo.Heartbeat;
import app.map.RouteRecorder;
import app.place.PlaceStore;
import app.prefs.Prefs;

import com.map.pocket.ShadowMockLocationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import res.IdRes;

/** 从服务开始测（授权关卡之后）：测试提供者、传送、摇杆、沿线、停止、悬浮控件与通知按钮。 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowMockLocationManager.class)
public class MockServiceTest {

    private static final double LNG = 116.397, LAT = 39.909, ALT = 60.0;

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    private ServiceController<MockService> controller;
    private MockService.MockBinder binder;

    private MockService start() {
        Intent intent = new Intent(ctx, MockService.class)
                .putExtra("LNG_VALUE", LNG).putExtra("LAT_VALUE", LAT).putExtra("ALT_VALUE", ALT);
        // create and then startCommand with flags 0 and start id 1 start the service. onBind is
        // called directly with the same intent rather than through bindService.
        controller = Robolectric.buildService(MockService.class, intent).create().startCommand(0, 1);
        binder = (MockService.MockBinder) controller.get().onBind(intent);
        return controller.get();
    }

    @After
    public void stop() {
        // A test that destroys the service itself clears controller, so the service is not
        // destroyed twice.
        if (controller != null) controller.destroy();
    }

    private Location gps() {
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock forward and runs everything posted in that span; 1000
        // ms covers one feed of the one-second cycle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    /** 在悬浮窗里按 id 找视图 */
    private <T extends View> T find(int id) {
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null) return (T) v;
        }
        throw new AssertionError("view not shown: " + id);
    }

    private void showControls() {
        ShadowSettings.setCanDrawOverlays(true);
        // requestAutoShow is static. It shows the controls only while the service runs and overlay
        // drawing is allowed, as autoShowAddsOverlayOnlyWhileRunningWithPermission checks.
        MockService.requestAutoShow(ctx);
    }

    @Test
    public void startFeedsBothTestProvidersEverySecondAndKeepsLastPoint() {
        start();
        Location loc = gps();
        assertEquals(LAT, loc.getLatitude(), 1e-9);
        assertEquals(LNG, loc.getLongitude(), 1e-9);
        assertEquals(ALT, loc.getAltitude(), 1e-9);
        // A fix at rest carries an accuracy but no bearing; the route test shows a bearing once
        // the point moves.
        assertTrue(loc.hasAccuracy());
        assertFalse(loc.hasBearing());
        assertEquals(LAT, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude(), 1e-9);
        // The last point is kept in Prefs as strings, so String.valueOf gives the exact expected
        // text.
        assertEquals(String.valueOf(LNG), Prefs.get(ctx).getString("svc_last_lng", null));
        assertEquals(String.valueOf(LAT), Prefs.get(ctx).getString("svc_last_lat", null));
        assertTrue(Heartbeat.isHeartbeatAlive(ctx));

        idle(1000);
        // One second of looper time yields a newer fix, which is how the one-second feed shows up.
        assertTrue(gps().getElapsedRealtimeNanos() > loc.getElapsedRealtimeNanos());
    }

    @Test
    public void binderUpdateTeleports() {
        start();
        // update takes longitude, latitude and altitude in that order, unlike the latitude-first
        // pairs that startRoute takes.
        binder.update(121.47, 31.23, 12.0);
        assertEquals(31.23, gps().getLatitude(), 1e-9);
        assertEquals(121.47, gps().getLongitude(), 1e-9);
        assertEquals(12.0, gps().getAltitude(), 1e-9);
    }

    @Test
    public void joystickPushMovesByDistanceAndBearingAndEndsWalk() {
        // Joystick type 1 is the button joystick, and setting_walk 2.0 sets the step: one press on
        // the 45° button must move 2 metres north-east at 2 m/s.
        Prefs.get(ctx).edit().putString("setting_joystick_type", "1").putString("setting_walk", "2.0").commit();
        start();
        showControls();
        // A route is started first only to check that a joystick press ends it.
        binder.startRoute(Arrays.asList(new double[][]{{LAT + 0.01, LNG}}), 1.0);
        assertTrue(binder.isRunning());

        find(IdRes.direction45).performClick(); // 按键摇杆东北方向点一下
        assertFalse(binder.isRunning());
        Location loc = gps();
        assertEquals(2.0, RouteRecorder.distanceBetween(LAT, LNG, loc.getLatitude(), loc.getLongitude()), 0.01);
        assertEquals(45f, loc.getBearing(), 0.01f);
        assertEquals(2.0f, loc.getSpeed(), 0.001f);
    }

    @Test
    public void routeWalkEndsOnLastWaypointAndBroadcasts() {
        start();
        // Waypoints are {lat, lng}. total also counts the leg from the start point to the first
        // waypoint. Each leg is about 70 m, so the total is about 140 m, which takes about 14 s at
        // 10 m/s.
        List<double[]> path = Arrays.asList(new double[]{39.9095, 116.3975}, new double[]{39.9100, 116.3970});
        double total = RouteRecorder.distanceBetween(LAT, LNG, 39.9095, 116.3975)
                + RouteRecorder.distanceBetween(39.9095, 116.3975, 39.9100, 116.3970);
        binder.startRoute(path, 10.0);
        assertEquals(total, binder.getTotalDistance(), 1e-6);

        idle(2000);
        assertTrue(binder.isRunning());
        // Two seconds at 10 m/s give 20 m traveled, still short of the end, and the moving fix now
        // has a bearing.
        assertEquals(20.0, binder.getTraveled(), 0.01);
        assertTrue(gps().hasBearing());

        // 30 s is well past the roughly 14 s the walk needs. The walk stops exactly on the last
        // waypoint, with traveled within half a metre of the total.
        idle(30000);
        assertFalse(binder.isRunning());
        assertEquals(39.9100, gps().getLatitude(), 1e-9);
        assertEquals(116.3970, gps().getLongitude(), 1e-9);
        assertEquals(binder.getTotalDistance(), binder.getTraveled(), 0.5);
        // getBroadcastIntents holds every broadcast sent since the test began; here they are
        // filtered to the route-state action.
        long states = shadowOf(ctx).getBroadcastIntents().stream()
                .filter(i -> "com.map.pocket.ROUTE_STATE".equals(i.getAction())).count();
        assertEquals(2, states); // 开始、到达
    }

    @Test
    public void stopRemovesProvidersHeartbeatAndControls() {
        start();
        showControls();
        assertTrue(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(1, windows().size());

        // Destroying the service must disable both test providers, end the heartbeat and remove
        // the control window.
        controller.destroy();
        controller = null;
        assertFalse(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertFalse(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        assertFalse(Heartbeat.isHeartbeatAlive(ctx));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void autoShowAddsOverlayOnlyWhileRunningWithPermission() {
        showControls();
        assertTrue(windows().isEmpty());
        // Before the service runs, asking for controls neither adds a window nor starts the
        // service.
        assertNull(shadowOf(ctx).getNextStartedService());

        start();
        // With the permission revoked the request adds nothing; granting it again adds exactly one
        // window.
        ShadowSettings.setCanDrawOverlays(false);
        MockService.requestAutoShow(ctx);
        assertTrue(windows().isEmpty());
        showControls();
        assertEquals(1, windows().size());
    }

    @Test
    public void floatingHistoryGoToTeleports() {
        PlaceStore store = new PlaceStore(ctx);
        // savePlace takes longitude and then latitude, and no altitude is passed, so the teleport
        // keeps the service's 60 m.
        store.savePlace("外滩", 121.49, 31.24);
        store.close();
        start();
        showControls();
        find(IdRes.btn_search).performClick();
        ListView list = find(IdRes.LIST_VIEW);
        // The row view's own click handler is used, not performItemClick, so the row itself
        // carries the go-to action.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(31.24, gps().getLatitude(), 1e-9);
        assertEquals(121.49, gps().getLongitude(), 1e-9);
        assertEquals(ALT, gps().getAltitude(), 1e-9);
    }

    @Test
    public void floatingMapConfirmTeleports() {
        start();
        showControls();
        find(IdRes.btn_map).performClick();
        idle(1000);
        MapView map = find(IdRes.MAP_VIEW);
        float x = map.getWidth() / 3f, y = map.getHeight() / 3f;
        // The pixel a third of the way in is turned into a map point and passed through
        // iterateInversePoint. The service must end up at exactly that point, and the next assert
        // makes sure it differs from the start, so the teleport can be seen.
        GeoPoint picked = CoordinateTransform.iterateInversePoint((GeoPoint) map.getProjection().fromPixels((int) x, (int) y));
        assertTrue(RouteRecorder.distanceBetween(LAT, LNG, picked.getLatitude(), picked.getLongitude()) > 1); // 点开的不是当前点
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                // Every MapEventsOverlay receives the tap, which picks the point before confirm is
                // pressed.
                o.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), map);
            }
        }
        find(IdRes.CONFIRM_BUTTON).performClick();
        assertEquals(picked.getLatitude(), gps().getLatitude(), 1e-9);
        assertEquals(picked.getLongitude(), gps().getLongitude(), 1e-9);
    }

    @Test
    public void notificationButtonsShowAndHideControls() {
        MockService service = start();
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay drawing is allowed first, because show adds a window only with that permission.
        // The notification's two actions are show and hide, in that order.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("显示控件", n.actions[0].title.toString());
        assertEquals("隐藏控件", n.actions[1].title.toString());

        // getSavedIntent extracts the intent that each action's PendingIntent wraps. That intent
        // is delivered straight to onStartCommand with the new start ids 2 and 3.
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals(1, windows().size());
        service.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertTrue(windows().isEmpty());
    }
}
