/*
 * Runs place search end to end under Robolectric. startServer launches a PlaceServer on a free
 * loopback port and points the app's search and reverse-geocode preferences at it, so searches and
 * lookups from MainActivity and MockService go there; stopServer frees it after each test. A test
 * types a query through search, waits with runUntil for the HTTP reply to install a list adapter,
 * then reads rows with shown and picks one with click. The picked point is checked through the
 * status text that assertSelected parses or through the GPS fix the service feeds. Search history
 * is kept in PlaceStore from one opening of the panel to the next.
 */
package com.map.pocket;

import static com.map.pocket.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.geo.CoordinateTransform;
import app.map.RouteRecorder;
import app.place.PlaceStore;
import app.prefs.Prefs;

import com.map.pocket.service.MockService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import res.IdRes;
import stubs.PlaceServer;

/** 地点搜索、搜索历史、悬浮地图搜索与长按逆地理，都经测试自己起的 PlaceServer。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMockLocationManager.class)
public class SearchTest {

    /** 上海外滩 in the stand-in's list, WGS-84 */
    private static final double BUND_LAT = 31.238140, BUND_LNG = 121.486330;

    private final Application ctx = RuntimeEnvironment.getApplication();
    private PlaceServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back below. The server
        // accepts only key1, so any other key set later gets its INVALID_USER_KEY reply.
        server = new PlaceServer(0, "key1");
        // The search address ends in key= because the key is appended to it. The geocode address
        // is the bare server root, under which PlaceServer answers /reverse. commit() writes
        // synchronously, so an activity built right after this reads these values.
        Prefs.get(ctx).edit().putString("setting_amap_key", "key1")
                .putString("setting_search_address", "http://127.0.0.1:" + server.port() + "/v3/place/text?key=")
                .putString("setting_geocode_address", "http://127.0.0.1:" + server.port()).commit();
    }

    @After
    public void stopServer() {
        // stop(0) closes the listener at once and frees the port for later tests.
        server.stop();
    }

    private static MainActivity openSearch() {
        // setup() takes the activity through create, start, resume and visible, and the click
        // opens the search panel. History seeded in PlaceStore before this call shows up in the
        // panel right away.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(IdRes.searchOpenButton).performClick();
        return a;
    }

    /** 输入并按键盘上的搜索键 */
    private static void search(MainActivity a, String query) {
        EditText input = a.findViewById(IdRes.searchInput);
        // The editor action with IME_ACTION_SEARCH plays the keyboard's search key and submits the
        // text set just before it.
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> shown(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Builds every row from the adapter with no recycled view and reads the TextView with the
        // given id. The result covers all rows in adapter order whether or not the ListView has
        // laid them out. It throws while the adapter is still null, which is why the tests wait
        // with runUntil before calling it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(list.getAdapter().getView(i, null, list), id));
        return out;
    }

    /** 点列表里显示 label 的那一行 */
    private static void click(ListView list, int id, String label) {
        // indexOf gives the first row with that label, so when labels repeat the first one is
        // clicked. A missing label fails with a message naming it.
        int i = shown(list, id).indexOf(label);
        assertTrue("no row " + label, i >= 0);
        // The row's position is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static void assertSelected(MainActivity a, double lat, double lng) {
        // The status reads like 已选点 · 31.23814, 121.48633. Taking everything after the dot and
        // splitting it on the comma gives " 31.23814" and " 121.48633", latitude first.
        // parseDouble accepts them despite the spaces.
        String status = ((TextView) a.findViewById(R.id.J1)).getText().toString();
        String[] p = status.substring(status.indexOf('·') + 1).split(",");
        // The 1 metre tolerance absorbs the rounding of the displayed digits and the coordinate
        // round trip: PlaceServer sends Amap-style GCJ-02 coordinates, while lat and lng here are
        // WGS-84.
        assertTrue(status, RouteRecorder.distanceBetween(lat, lng, Double.parseDouble(p[0]), Double.parseDouble(p[1])) < 1);
    }

    @Test
    public void searchListsPlacesAndPickSelectsPointAndRecordsIt() throws Exception {
        MainActivity a = openSearch();
        search(a, "上海");
        ListView pois = a.findViewById(IdRes.poiList);
        // The search reply arrives over HTTP, so the adapter is set only after that reply has been
        // handled.
        runUntil(() -> pois.getAdapter() != null);
        // Both PLACES names that contain 上海 come back, in list order.
        assertEquals(Arrays.asList("上海东方明珠", "上海外滩"), shown(pois, IdRes.poiName));
        // PlaceServer sends 上海市 as both province and city, yet the row shows it only once.
        assertEquals("上海市 黄浦区 中山东一路", shown(pois, IdRes.poiAddress).get(1));

        click(pois, IdRes.poiName, "上海外滩");
        assertSelected(a, BUND_LAT, BUND_LNG);
        assertEquals(View.GONE, a.findViewById(IdRes.searchPanel).getVisibility());
        // Reopening the panel shows the history list, which now holds the typed keyword and the
        // picked place.
        a.findViewById(IdRes.searchOpenButton).performClick();
        ListView history = a.findViewById(IdRes.historyList);
        // Rows are looked up by keyword rather than by position, so the assertions don't depend on
        // the order of the history.
        List<String> words = shown(history, IdRes.historyKeyword), kinds = shown(history, IdRes.historyKind);
        assertEquals(2, words.size());
        assertEquals("1", kinds.get(words.indexOf("上海外滩"))); // 地点
        assertEquals("0", kinds.get(words.indexOf("上海")));     // 关键字
    }

    @Test
    public void historyRowsReopenRerunAndLongPressDeletes() throws Exception {
        // History is written straight into PlaceStore, and the store is closed before the activity
        // opens. addCustomSearch takes longitude before latitude, both as strings.
        PlaceStore store = new PlaceStore(ctx);
        store.addKeyword("广州");
        store.addCustomSearch("上海外滩", "上海市 黄浦区 中山东一路", "121.48633", "31.23814");
        store.close();
        MainActivity a = openSearch();
        ListView history = a.findViewById(IdRes.historyList);
        click(history, IdRes.historyKeyword, "上海外滩");
        // Clicking a saved place selects it without a search. The status shows latitude before
        // longitude, the reverse of the order in which they were stored.
        assertEquals("已选点 · 31.23814, 121.48633", ((TextView) a.findViewById(R.id.J1)).getText().toString());

        a.findViewById(IdRes.searchOpenButton).performClick();
        // A keyword row runs its search again. 广州 matches only 广州塔 among the server's places.
        click(history, IdRes.historyKeyword, "广州");
        ListView pois = a.findViewById(IdRes.poiList);
        runUntil(() -> pois.getAdapter() != null);
        assertEquals(Arrays.asList("广州塔"), shown(pois, IdRes.poiName));

        int i = shown(history, IdRes.historyKeyword).indexOf("广州");
        // The long-click listener is called directly with the row's position. It asks for
        // confirmation in a dialog instead of deleting the row at once.
        history.getOnItemLongClickListener().onItemLongClick(history, history.getAdapter().getView(i, null, history), i, i);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除这条搜索记录？", text(confirm.getWindow().getDecorView(), IdRes.title));
        // Confirming removes only 广州. The history ListView found earlier shows the change, so the
        // list is refreshed in place.
        confirm.findViewById(IdRes.positiveButton).performClick();
        assertEquals(Arrays.asList("上海外滩"), shown(history, IdRes.historyKeyword));
    }

    @Test
    public void emptyQueryMissingKeyUnknownKeyAndUnreachableServerEachSayWhy() throws Exception {
        MainActivity a = openSearch();
        // A query made only of spaces counts as empty and gets a toast in reply.
        search(a, "  ");
        assertEquals("请输入要搜索的地点", ShadowToast.getTextOfLatestToast());

        // Without a key the app opens a dialog instead of searching, and the dialog's positive
        // button starts SettingsActivity.
        Prefs.get(ctx).edit().remove("setting_amap_key").commit();
        search(a, "广州");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("搜索需要高德 Key", text(prompt.getWindow().getDecorView(), IdRes.title));
        prompt.findViewById(IdRes.positiveButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // key2 is not among the server's keys, so the server answers status 0 with
        // INVALID_USER_KEY and infocode 10001, which the toast shows as INVALID_USER_KEY(10001).
        Prefs.get(ctx).edit().putString("setting_amap_key", "key2").commit();
        search(a, "广州");
        runUntil(() -> "搜索失败：INVALID_USER_KEY(10001)".equals(ShadowToast.getTextOfLatestToast()));

        // Starting a second server and stopping it at once gives a port that nothing listens on.
        // The next search therefore fails to connect, and the toast reports 网络不可达.
        PlaceServer gone = new PlaceServer(0, "key2");
        gone.stop();
        Prefs.get(ctx).edit().putString("setting_search_address", "http://127.0.0.1:" + gone.port() + "/v3/place/text?key=").commit();
        search(a, "广州");
        runUntil(() -> "搜索失败：网络不可达".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 在悬浮窗里按 id 找视图 */
    private <T extends View> T find(int id) {
        // Floating controls are windows added through the WindowManager, not part of an activity.
        // The lookup therefore walks every root view the shadow has recorded and returns the first
        // match.
        for (View root : ((ShadowWindowManagerImpl) shadowOf((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View v = root.findViewById(id);
            if (v != null) return (T) v;
        }
        throw new AssertionError("view not shown: " + id);
    }

    @Test
    public void floatingMapSearchListsPlacesAndConfirmTeleports() throws Exception {
        // The service starts at a point in Beijing, passed as extras, far from the Shanghai place
        // it is moved to.
        Intent intent = new Intent(ctx, MockService.class)
                .putExtra("LNG_VALUE", 116.397).putExtra("LAT_VALUE", 39.909).putExtra("ALT_VALUE", 60.0);
        ServiceController<MockService> service = Robolectric.buildService(MockService.class, intent).create().startCommand(0, 1);
        try {
            // The overlay permission has to be granted before requestAutoShow, which adds no
            // window without it.
            ShadowSettings.setCanDrawOverlays(true);
            MockService.requestAutoShow(ctx);
            // Once the map is open, setQuery with submit true sends the search. 外滩 matches only
            // the name 上海外滩.
            find(IdRes.btn_map).performClick();
            ((SearchView) find(IdRes.SEARCH_VIEW)).setQuery("外滩", true);
            ListView results = find(IdRes.RESULT_LIST);
            runUntil(() -> results.getAdapter() != null);
            assertEquals(Arrays.asList("上海外滩"), shown(results, IdRes.NAME_TEXT));

            click(results, IdRes.NAME_TEXT, "上海外滩");
            find(IdRes.CONFIRM_BUTTON).performClick();
            // Confirming teleports the service, so the GPS test provider's last fix, compared in
            // WGS-84, lies within a metre of the Bund.
            Location gps = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            assertTrue(RouteRecorder.distanceBetween(BUND_LAT, BUND_LNG, gps.getLatitude(), gps.getLongitude()) < 1);
        } finally {
            // Destroying the service in finally removes its providers and windows even when an
            // assert fails, so they don't leak into later tests.
            service.destroy();
        }
    }

    @Test
    public void longPressFillsAddressAndReplyForOldPointIsDropped() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView map = a.findViewById(R.id.G0);
        map.getController().setZoom(18.0);
        // The centre is set in GCJ-02, converted from the WGS-84 Tiananmen coordinates that
        // PlaceServer lists, so a press at the view centre asks about that place.
        map.getController().setCenter(CoordinateTransform.wgs84ToGcj02Point(new GeoPoint(39.903740, 116.391350))); // 天安门广场
        MapEventsOverlay events = null;
        // If several MapEventsOverlay instances exist, the last one in the list is used.
        for (Overlay o : map.getOverlays()) if (o instanceof MapEventsOverlay) events = (MapEventsOverlay) o;
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        events.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), map);
        TextView address = ShadowDialog.getLatestDialog().findViewById(R.id.addr1);
        // PlaceServer finds 天安门广场 within its 500 metre limit. The address is built as country,
        // city, district, street and name, with 北京市 once although it is sent as both state and
        // city.
        runUntil(() -> "中国 北京市 东城区 东长安街 天安门广场".equals(address.getText().toString()));

        // 再长按一次，回复到达前又点了别处：这条回复丢掉
        events.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), map);
        // This dialog's address view still shows the default hint while its reply is pending.
        TextView pending = ShadowDialog.getLatestDialog().findViewById(R.id.addr1);
        events.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x / 2, y / 2, 0), map);
        // The test waits until OkHttp's dispatcher has no running calls and then idles the main
        // looper, so any late reply has been delivered before the check. An unchanged hint means
        // that reply was dropped.
        runUntil(() -> a.getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.default_no_address_hint), pending.getText().toString());

        // 逆地理地址留空（或只有空格）时用默认地址，长按不抛异常，面板照常打开
        Prefs.get(ctx).edit().putString("setting_geocode_address", "  ").commit();
        events.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), map);
        // A new dialog with its own address view shows that the long press went through despite
        // the blank address.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.addr1) != pending);
    }
}
