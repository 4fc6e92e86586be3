/*
 * Exercises the main map screen end to end under Robolectric. It covers map taps and long presses,
 * the point sheet's save, copy, share and start actions, the coordinate entry dialog, mode and
 * zoom buttons, the menu sheet, start-up tips, debug launch extras and stopping a running mock.
 * Static helpers launch the activity, advance the main looper, simulate osmdroid taps and read the
 * status and hint texts; RouteRecorderTest imports them too. Before each test, preferences
 * suppress the free-use tip and point the geocoder at an unreachable local address. The licence
 * gate keeps every start attempt blocked, so tests needing a running mock set it up directly.
 */
package com.map.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.geo.AmapTiles;
import app.geo.CoordinateTransform;
import app.geo.Heartbeat;
import app.history.SavedPlace;
import app.place.PlaceStore;
import app.prefs.Prefs;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.map.pocket.service.MockService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the start flow toasts while the licence gate keeps it locked. */
    static final java.util.List<String> GATE_TEXTS = Arrays.asList("正在校验授权，请稍候…", "正在重新连接授权服务器…");

    /**
     * The activity uses this same application, so preferences written through it before launch are
     * what the activity reads.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Applied before each test; tutorialTipHidesOnceSeenAndFreeTipShowsOnce removes the tip flag
     * again so the tip can appear.
     */
    @Before
    public void quietStart() {
        // No free-use tip over the dialogs under test; no request leaves for the real geocoder.
        Prefs.get(ctx).edit().putBoolean("KEY_SHOWN_FREE_TIP", true)
                .putString("setting_geocode_address", "http://127.0.0.1:1").apply();
    }

    static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when the helpers look them up.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock, running every delayed post that falls due
        // within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps (or long-presses) the map at a fraction of its size as osmdroid does; gives the WGS-84 point picked. */
    static GeoPoint tap(Activity a, float fx, float fy, boolean longPress) {
        MapView map = a.findViewById(R.id.G0);
        // Fractions keep the point independent of screen size; for example, 0.3 of a 480 px wide
        // map gives x = 144.
        float x = map.getWidth() * fx, y = map.getHeight() * fy;
        // Map coordinates are GCJ-02 (the locate check compares the centre with wgs84ToGcj02). The
        // pixel's point is therefore turned back into WGS-84 with the iterative inverse, which is
        // the value the app must report.
        GeoPoint wgs = CoordinateTransform.iterateInversePoint((GeoPoint) map.getProjection().fromPixels((int) x, (int) y));
        // A single ACTION_UP at (x, y) is enough, because it goes straight to the overlay
        // callbacks instead of through touch dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        // Iterates over a copy, so handlers that change the overlay list do not disturb the loop.
        for (Overlay o : new ArrayList<>(map.getOverlays())) {
            // Every events overlay must consume the event; one returning false fails the tap.
            if (o instanceof MapEventsOverlay && !(longPress ? o.onLongPress(e, map) : o.onSingleTapConfirmed(e, map))) {
                throw new AssertionError("tap not taken");
            }
        }
        return wgs;
    }

    /** The text of the hint bar now shown, or null. */
    static String hint(Activity a) {
        // Null when no view tagged hint_bar_view is in the window; otherwise the text is taken
        // from the bar's second child.
        ViewGroup bar = a.getWindow().getDecorView().findViewWithTag("hint_bar_view");
        return bar == null ? null : ((TextView) bar.getChildAt(1)).getText().toString();
    }

    static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.J1)).getText().toString();
    }

    static String picked(double lat, double lng) {
        // Locale.US keeps '.' as the decimal mark, and five decimals turn 39.909 into 39.90900.
        return String.format(Locale.US, "已选点 · %.5f, %.5f", lat, lng);
    }

    /** Opens the menu sheet and taps one of its rows; the sheet closes. */
    static void menu(Activity a, int row) {
        // The sheet this click opens must be the newest dialog, since getLatestDialog picks it up.
        a.findViewById(R.id.f).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(row).performClick();
        // Every row tapped must close the sheet, including the row that starts nothing.
        assertFalse(sheet.isShowing());
    }

    /** Runs the main looper until the condition holds (the gate check answers from its own thread). */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 100 polls sleeps 20 ms of real time, giving the gate's thread time to
        // answer. It then advances the looper 100 ms to deliver the result: about 2 s real and 10
        // s looper time in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition that never held fails with this
        // message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test
    public void startShowsMapAndKeepsStartLockedByLicenceGate() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.J1);
        assertTrue(status.getText().toString().startsWith("未选择位置"));
        assertEquals(activity.getString(R.string.n), ((TextView) activity.findViewById(R.id.p)).getText().toString());

        // Locked while the gate verifies; the server can't be reached, so a tap offers a retry and stays locked.
        assertEquals(0.4f, activity.findViewById(R.id.M).getAlpha(), 0.001f);
        // Each poll clicks again, so the toast compared is the one for the latest click. It reads
        // the reconnect text once the gate cannot reach its server.
        runUntil(() -> {
            activity.findViewById(R.id.M).performClick();
            return "正在重新连接授权服务器…".equals(ShadowToast.getTextOfLatestToast());
        });
        // After the failed check, the control keeps its 0.4 alpha, so the failure does not unlock
        // it.
        assertEquals(0.4f, activity.findViewById(R.id.M).getAlpha(), 0.001f);
    }

    @Test
    public void tapSelectsAndLongPressSheetSavesCopiesSharesAndStarts() {
        // The map opens on the last point (Beijing, zoom 16), so taps fall where GCJ-02 differs from WGS-84.
        Prefs.get(ctx).edit().putString("svc_last_lng", "116.397").putString("svc_last_lat", "39.909").apply();
        MainActivity activity = launch(null);
        // A short tap selects and updates the status but opens no dialog; the long press below
        // does both.
        GeoPoint p = tap(activity, .3f, .3f, false);
        assertEquals(picked(p.getLatitude(), p.getLongitude()), status(activity));
        // Null means no dialog of any kind has been shown in this test so far.
        assertNull(ShadowDialog.getLatestDialog());

        p = tap(activity, .6f, .6f, true);
        assertEquals(picked(p.getLatitude(), p.getLongitude()), status(activity));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        // The sheet shows the latitude as String.valueOf of the WGS-84 double, the same form the
        // saved row is checked in below.
        assertEquals(String.valueOf(p.getLatitude()), ((TextView) sheet.findViewById(R.id.lat1)).getText().toString());

        sheet.findViewById(R.id.save2).performClick();
        PlaceStore store = new PlaceStore(ctx);
        // Read through a separate store that is closed straight after use.
        SavedPlace saved = store.listPlaces().get(0);
        store.close();
        // Coordinates are stored as strings, compared with String.valueOf of the picked WGS-84
        // doubles.
        assertEquals(String.valueOf(p.getLongitude()), saved.lngWgs84);
        assertEquals(String.valueOf(p.getLatitude()), saved.latWgs84);

        sheet.findViewById(R.id.lon).performClick();
        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
        // The copied format is "lon:<lng> lat:<lat>", the same as the history screen's copy
        // action.
        assertEquals("lon:" + p.getLongitude() + " lat:" + p.getLatitude(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sheet.findViewById(R.id.share2).performClick();
        // Share wraps a text intent in a chooser; the inner text is "lng,lat", longitude first.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(p.getLongitude() + "," + p.getLatitude(),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        sheet.findViewById(R.id.close1).performClick();
        assertFalse(sheet.isShowing());

        // "Open in maps" goes to the start flow, where the licence gate stops it.
        tap(activity, .4f, .4f, true);
        // The new long press opens a fresh sheet, which replaces the closed one as the latest
        // dialog.
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.open_in_map).performClick();
        assertFalse(sheet.isShowing());
        // Either gate text is accepted, because which one shows depends on whether the gate's
        // check has already failed.
        assertTrue(GATE_TEXTS.contains(ShadowToast.getTextOfLatestToast()));
        // No started service shows that the flow stopped at the gate, before any mock started.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    private static Dialog enterCoordinates(Activity a, int system, String lng, String lat) {
        a.findViewById(R.id.c0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // System 0 clicks no radio button, so the dialog's default choice is used, which the
        // WGS-84 case relies on.
        if (system != 0) d.findViewById(system).performClick();
        ((EditText) d.findViewById(R.id.longitudeInput)).setText(lng);
        ((EditText) d.findViewById(R.id.latitudeInput)).setText(lat);
        // The dialog is returned so callers can use isShowing to tell whether confirm accepted the
        // input; rejected input leaves it open.
        d.findViewById(R.id.confirmBtn).performClick();
        return d;
    }

    @Test
    public void coordinateDialogTakesEachSystemAndChecksInput() {
        MainActivity activity = launch(null);
        // Three rejections, in order: an empty longitude, longitude 181 past 180, and latitude -91
        // below -90. Each is paired by index with its message.
        String[][] bad = {{"", "39.9"}, {"181", "39.9"}, {"116.4", "-91"}};
        int[] messages = {R.string.toast_enter_invalid_coord, R.string.toast_lng_range, R.string.toast_lat_range};
        for (int i = 0; i < bad.length; i++) {
            assertTrue(enterCoordinates(activity, 0, bad[i][0], bad[i][1]).isShowing());
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected entries changed the selection.
        assertTrue(status(activity).startsWith("未选择位置"));

        // One WGS-84 point typed as WGS-84, as GCJ-02 and as BD-09 (forward formulas) selects that point.
        double lat = 39.90923, lng = 116.39743;
        GeoPoint gcj = CoordinateTransform.wgs84ToGcj02(lat, lng);
        // With k = π·3000/180, the next lines apply the GCJ-02 to BD-09 forward formula. The
        // radius and angle get small sine and cosine terms, then offsets 0.0065 and 0.006 are
        // added.
        double x = gcj.getLongitude(), y = gcj.getLatitude(), k = Math.PI * 3000 / 180;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * k), t = Math.atan2(y, x) + 0.000003 * Math.cos(x * k);
        double[][] typed = {{lng, lat}, {x, y}, {z * Math.cos(t) + 0.0065, z * Math.sin(t) + 0.006}};
        // The BD-09 value is run back through the app's inverse to GCJ-02 and must match within
        // 1e-5°, so a later mismatch cannot come from this formula.
        GeoPoint back = CoordinateTransform.bd09ToGcj02(typed[2][1], typed[2][0]);
        assertEquals(y, back.getLatitude(), 1e-5);
        assertEquals(x, back.getLongitude(), 1e-5);
        int[] systems = {0, R.id.gcj02RadioButton, R.id.bd09RadioButton};
        for (int i = 0; i < systems.length; i++) {
            activity.findViewById(R.id.E).performClick(); // clears the selection
            Dialog d = enterCoordinates(activity, systems[i], String.valueOf(typed[i][0]), String.valueOf(typed[i][1]));
            assertFalse(d.isShowing());
            // Whichever system was typed, the status must show the same WGS-84 point to five
            // decimals, which checks each system's conversion.
            assertEquals(picked(lat, lng), status(activity));
        }
    }

    @Test
    public void modeDialogZoomAndLocateMoveTheMap() {
        MainActivity activity = launch(null);
        MapView map = activity.findViewById(R.id.G0);
        activity.findViewById(R.id.h).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Choosing the satellite row closes the dialog and switches the map to the imagery tile
        // source.
        d.findViewById(R.id.satelliteDesc).performClick();
        assertFalse(d.isShowing());
        assertSame(AmapTiles.IMAGERY_TILES, map.getTileProvider().getTileSource());
        activity.findViewById(R.id.h).performClick();
        d = ShadowDialog.getLatestDialog();
        // When reopened, the dialog marks the current mode with a check mark.
        assertEquals("✓", ((TextView) d.findViewById(R.id.satelliteMode)).getText().toString());
        d.findViewById(R.id.standardDesc).performClick();
        assertSame(AmapTiles.STREET_TILES, map.getTileProvider().getTileSource());

        // Zoom in and zoom out each move exactly one level, so the pair returns to the start.
        double zoom = map.getZoomLevelDouble();
        activity.findViewById(R.id.M1).performClick();
        assertEquals(zoom + 1, map.getZoomLevelDouble(), 1e-9);
        activity.findViewById(R.id.N1).performClick();
        assertEquals(zoom, map.getZoomLevelDouble(), 1e-9);

        // No location fix here: locate clears the selection and flies to the last mocked point.
        Prefs.get(ctx).edit().putString("svc_last_lng", "121.49").putString("svc_last_lat", "31.24").apply();
        // A selection is made first, so that the next click can be seen to clear it.
        tap(activity, .3f, .3f, false);
        activity.findViewById(R.id.E).performClick();
        assertTrue(status(activity).startsWith("未选择位置"));
        // Gives the move to the stored point 3 s of looper time to finish.
        idle(3000);
        // The stored point is WGS-84, but the map centre is in GCJ-02, hence the conversion before
        // comparing.
        GeoPoint gcj = CoordinateTransform.wgs84ToGcj02(31.24, 121.49);
        // At zoom 3 a pixel spans about 0.18°.
        assertEquals(gcj.getLatitude(), map.getMapCenter().getLatitude(), 0.2);
        assertEquals(gcj.getLongitude(), map.getMapCenter().getLongitude(), 0.2);
    }

    @Test
    public void menuSheetOpensEachScreen() {
        MainActivity activity = launch(null);
        shadowOf(activity).clearNextStartedActivities(); // the location permission request
        // Rows and expected screens pair by index; each tap must start exactly that activity.
        int[] rows = {R.id.E1, R.id.H1, R.id.D1, R.id.G1};
        Class<?>[] screens = {HistoryActivity.class, SettingsActivity.class, TutorialActivity.class, SelfCheckActivity.class};
        for (int i = 0; i < rows.length; i++) {
            menu(activity, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // This last row starts no activity.
        menu(activity, R.id.C1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tutorialTipHidesOnceSeenAndFreeTipShowsOnce() {
        // Removing the flag that quietStart set lets the free-use tip show.
        Prefs.get(ctx).edit().remove("KEY_SHOWN_FREE_TIP").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View tip = controller.get().findViewById(R.id.K);
        // Visible because tutorial_seen is not yet set.
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The free-use dialog must be showing within 500 ms of looper time.
        idle(500);
        Dialog free = ShadowDialog.getLatestDialog();
        assertTrue(free.isShowing());
        assertEquals(ctx.getString(R.string.p), ((TextView) free.findViewById(R.id.message)).getText().toString());

        Prefs.get(ctx).edit().putBoolean("tutorial_seen", true).apply();
        // Pause and resume pick up tutorial_seen and hide the tip. The latest dialog staying the
        // same object shows the free tip was not shown again.
        controller.pause().resume();
        idle(500);
        assertEquals(View.GONE, tip.getVisibility());
        assertSame(free, ShadowDialog.getLatestDialog());
    }

    @Test
    public void debugExtrasSelectTheirPointAndGoToTheGate() {
        MainActivity activity = launch(new Intent(ctx, MainActivity.class).putExtra("test_lng", 116.397).putExtra("test_lat", 39.909));
        assertEquals(picked(39.909, 116.397), status(activity));
        // Advances 1600 ms so the start following the extras has run and met the gate.
        idle(1600);
        assertTrue(GATE_TEXTS.contains(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void tapStopsRunningMockOfflineWithGpsOff() {
        // A mock already runs (started past the gate, from the service itself); the app rebinds to it on launch.
        Heartbeat.beat(ctx);
        // With the heartbeat and this flag set, the activity launches in the state shown by string
        // o.
        Prefs.get(ctx).edit().putBoolean("mock_running", true).apply();
        // No network and GPS off; stopping must still work in both conditions.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch(null);
        TextView label = activity.findViewById(R.id.p);
        // The label starts as string o. After one click it shows n, as on a fresh start, the flag
        // is cleared and MockService is stopped.
        assertEquals(activity.getString(R.string.o), label.getText().toString());
        activity.findViewById(R.id.M).performClick();
        assertEquals(activity.getString(R.string.n), label.getText().toString());
        // The default is true, so a missing key also fails.
        assertFalse(Prefs.get(ctx).getBoolean("mock_running", true));
        assertEquals(MockService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }
}
