/*
 * Shows an osmdroid map in a floating panel, where the user picks a point by tapping the map or by
 * choosing a place from a search result and then confirms it to teleport there through the host.
 * Tapped points are converted with iterateInversePoint before they are stored, and markers and
 * camera moves convert them back with wgs84ToGcj02Point, so pendingPoint and currentPoint are
 * handled as WGS-84. Place searches run asynchronously through OkHttp. Their results become maps
 * of strings that are posted to the main thread and shown in a SimpleAdapter list. release stops
 * location updates and detaches the map when the panel is discarded.
 */
package com.map.pocket.joystick;

import app.geo.AmapTiles;
import app.geo.CoordinateTransform;
import app.geo.CorrectedLocationOverlay;
import app.geo.GeocodeParser;
import app.geo.NetworkUtils;
import app.geo.PoiParser;

import app.prefs.Prefs;

import app.logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

class SearchMapPanel {

    private final Context context;
    private final JoystickOverlay host;
    private final SharedPreferences prefs;
    private final OkHttpClient httpClient;
    /**
     * OkHttp calls its callbacks off the main thread, so displayResults posts its view updates
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ViewGroup rootView;

    private MapView mapView;
    private SearchView searchView;
    private TextView resultHint;
    private LinearLayout resultPanel;
    private ListView resultList;

    private MyLocationNewOverlay locationOverlay;
    private Marker selectedMarker;
    /**
     * Last confirmed or moved-to location; the locate button centers the map on it.
     */
    private GeoPoint currentPoint;
    /**
     * Unconfirmed pick set by placeMarker; the confirm button promotes it to currentPoint and
     * clears it.
     */
    private GeoPoint pendingPoint;

    SearchMapPanel(Context context, JoystickOverlay host) {
        this.context = context;
        this.host = host;
        this.prefs = Prefs.get(context);
        // every request carries the app's User-Agent header
        this.httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request()
                        .newBuilder()
                        .header("User-Agent", "MapToolbox-osmdroid/1.12.3 (Android)")
                        .build()))
                .build();

        rootView = (ViewGroup) View.inflate(context, LayoutRes.SEARCH_MAP_PANEL, null);
        rootView.setOnTouchListener(host.createPanelTouchListener());

        resultHint = rootView.findViewById(IdRes.RESULT_HINT);
        resultPanel = rootView.findViewById(IdRes.RESULT_PANEL);
        resultList = rootView.findViewById(IdRes.RESULT_LIST);
        searchView = rootView.findViewById(IdRes.SEARCH_VIEW);

        // Coordinates are read back from the row's longitude and latitude TextViews, which
        // displayResults filled from POI_LONGITUDE and POI_LATITUDE; GeoPoint takes latitude
        // first.
        resultList.setOnItemClickListener((parent, view, position, id) -> {
            resultPanel.setVisibility(View.GONE);
            TextView longText = view.findViewById(IdRes.LONGITUDE_TEXT);
            TextView latText = view.findViewById(IdRes.LATITUDE_TEXT);
            String lonString = longText.getText().toString();
            String latString = latText.getText().toString();
            placeMarker(new GeoPoint(Double.parseDouble(latString), Double.parseDouble(lonString)));
        });

        bindSearchView();
        bindMapButtons();
        initMap();
    }

    private void bindMapButtons() {
        ImageButton confirm = rootView.findViewById(IdRes.CONFIRM_BUTTON);
        // The search is collapsed first, even when no point has been picked yet.
        confirm.setOnClickListener(v -> {
            hideSearch();
            if (pendingPoint == null) {
                NetworkUtils.showMessage(context, context.getString(StringRes.MSG_PICK_POINT_FIRST));
                return;
            }
            currentPoint = pendingPoint;
            pendingPoint = null;
            host.dispatchTeleport(currentPoint.getLongitude(), currentPoint.getLatitude());
            // moveToCoordinates also removes the marker and recenters the map on the confirmed
            // point.
            moveToCoordinates(currentPoint.getLongitude(), currentPoint.getLatitude());
            NetworkUtils.showMessage(context, context.getString(StringRes.MSG_NAVIGATED));
        });
        confirm.setColorFilter(
                context.getResources().getColor(ColorRes.ICON_TINT, context.getTheme()));

        ImageButton locate = rootView.findViewById(IdRes.LOCATE_BUTTON);
        locate.setOnClickListener(v -> {
            // With nothing confirmed yet, the map is centered on longitude 0, latitude 0.
            double lon = currentPoint == null ? 0 : currentPoint.getLongitude();
            double lat = currentPoint == null ? 0 : currentPoint.getLatitude();
            moveToCoordinates(lon, lat);
        });
        locate.setColorFilter(
                context.getResources().getColor(ColorRes.ICON_TINT, context.getTheme()));

        View showSearch = rootView.findViewById(IdRes.SHOW_SEARCH_BUTTON);
        showSearch.setOnClickListener(v -> {
            hideSearch();
            resultHint.setVisibility(View.VISIBLE);
            host.resetAndShow();
        });
    }

    private void bindSearchView() {
        // Expanding the search view makes the panel focusable so that text can be typed; the close
        // listener undoes this.
        searchView.setOnSearchClickListener(v -> {
            resultHint.setVisibility(View.GONE);
            host.setPanelFocusable(rootView, true);
        });
        searchView.setOnCloseListener(() -> {
            resultHint.setVisibility(View.VISIBLE);
            resultPanel.setVisibility(View.GONE);
            host.setPanelFocusable(rootView, false);
            // Returning false leaves the SearchView's default close behaviour in place.
            return false;
        });
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing searches nothing; a search runs only on submit. An emptied query just
                // hides the result list.
                if (newText == null || newText.isEmpty()) {
                    resultPanel.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchPlaces(query);
                return true;
            }
        });
    }

    private void hideSearch() {
        host.setPanelFocusable(rootView, false);
        searchView.clearFocus();
        // Collapses the SearchView back to its icon, after it has lost focus.
        searchView.onActionViewCollapsed();
    }

    private void initMap() {
        mapView = rootView.findViewById(IdRes.MAP_VIEW);
        AmapTiles.applyTileSource(mapView, AmapTiles.STREET_TILES);
        mapView.setTilesScaledToDpi(true);
        mapView.setMultiTouchControls(true);

        MapEventsReceiver receiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Single tap and long press both convert the tapped point with iterateInversePoint
                // before placing the marker.
                placeMarker(CoordinateTransform.iterateInversePoint(p));
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                placeMarker(CoordinateTransform.iterateInversePoint(p));
                return true;
            }
        };
        mapView.getOverlays().add(new MapEventsOverlay(receiver));

        locationOverlay = new CorrectedLocationOverlay(new GpsMyLocationProvider(context), mapView);
        locationOverlay.enableMyLocation();
        mapView.getOverlays().add(locationOverlay);
    }

    /**
     * A null point is ignored. Any previous marker is removed first, so at most one selection
     * marker sits on the map.
     */
    private void placeMarker(GeoPoint wgs) {
        if (wgs == null) return;
        pendingPoint = wgs;
        clearMarker();
        selectedMarker = new Marker(mapView);
        selectedMarker.setPosition(CoordinateTransform.wgs84ToGcj02Point(wgs));
        // Anchoring at (0.5, 1.0) puts the bottom center of the icon on the point.
        selectedMarker.setAnchor(0.5f, 1.0f);
        selectedMarker.setIcon(ResourcesCompat.getDrawable(
                mapView.getResources(), DrawableRes.MARKER_ICON, null));
        mapView.getOverlays().add(selectedMarker);
        AmapTiles.setZoomSafe(mapView, 18.0);
        mapView.getController().animateTo(CoordinateTransform.wgs84ToGcj02Point(wgs));
        mapView.invalidate();
    }

    private void searchPlaces(String query) {
        // The key saved in the settings comes first and PoiParser.DEFAULT_KEY is the fallback; if
        // both are blank no request is sent.
        String key = prefs.getString("setting_amap_key", "").trim();
        if (key.isEmpty()) key = PoiParser.DEFAULT_KEY.trim();
        if (key.isEmpty()) {
            NetworkUtils.showMessage(context, context.getString(StringRes.MSG_NO_AMAP_KEY));
            return;
        }
        try {
            String url = PoiParser.buildSearchUrl(prefs.getString("setting_search_address", "").trim(), key, query);
            Request request = new Request.Builder().url(url).get().build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Runs on an OkHttp thread. The body is read once; if parsing fails, the rows
                    // added before the failure stay in the list and the error is logged.
                    List<Map<String, String>> list = new ArrayList<>();
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            for (GeocodeParser.Address a : PoiParser.parsePois(body.string())) {
                                Map<String, String> item = new HashMap<>();
                                item.put("POI_NAME", a.name);
                                item.put("POI_ADDRESS", a.address);
                                item.put("POI_LONGITUDE", String.valueOf(a.lng));
                                item.put("POI_LATITUDE", String.valueOf(a.lat));
                                list.add(item);
                            }
                        } catch (Exception e) {
                            Logger.error("MAP_PANEL: parse search failed");
                        }
                    }
                    displayResults(list);
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure ends in the same no-results message as an empty answer.
                    displayResults(new ArrayList<>());
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building the URL or the request, before any call is
            // queued.
            NetworkUtils.showMessage(context, context.getString(StringRes.MSG_SEARCH_FAILED));
        }
    }

    private void displayResults(List<Map<String, String>> results) {
        mainHandler.post(() -> {
            // An empty result list shows a message and leaves any earlier result panel as it was.
            if (results.isEmpty()) {
                NetworkUtils.showMessage(context, context.getString(StringRes.MSG_NO_RESULTS));
                return;
            }
            // The key array and the view-id array pair up by position: name, address, longitude,
            // latitude.
            SimpleAdapter adapter = new SimpleAdapter(
                    context,
                    results,
                    LayoutRes.SEARCH_RESULT_ITEM,
                    new String[]{"POI_NAME", "POI_ADDRESS", "POI_LONGITUDE", "POI_LATITUDE"},
                    new int[]{IdRes.NAME_TEXT, IdRes.ADDRESS_TEXT, IdRes.LONGITUDE_TEXT, IdRes.LATITUDE_TEXT});
            resultList.setAdapter(adapter);
            resultPanel.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The marker is removed only when both the marker and the map exist; otherwise the field is
     * left as it is.
     */
    private void clearMarker() {
        if (selectedMarker != null && mapView != null) {
            mapView.getOverlays().remove(selectedMarker);
            selectedMarker = null;
        }
    }

    View getView() {
        return rootView;
    }

    void updateLayout(WindowManager.LayoutParams params) {
        host.addOverlay(rootView, params);
    }

    void moveToCoordinates(double lon, double lat) {
        // currentPoint is updated even when the map is missing, so a later locate uses these
        // coordinates.
        GeoPoint wgs = new GeoPoint(lat, lon);
        currentPoint = wgs;
        if (mapView == null) return;
        clearMarker();
        AmapTiles.setZoomSafe(mapView, 18.0);
        mapView.getController().animateTo(CoordinateTransform.wgs84ToGcj02Point(wgs));
    }

    void release() {
        // Disables location updates and detaches the map, each only if it was created.
        if (locationOverlay != null) locationOverlay.disableMyLocation();
        if (mapView != null) mapView.onDetach();
    }
}
