/*
 * Shows an osmdroid map, lets the host select a point, and presents that point in a bottom sheet
 * with copy, share, save and open-in-maps actions, plus dialogs for typed coordinates and for
 * street or satellite tiles. attach must run first: setPoint, moveToMyLocation and the lifecycle
 * methods skip the map while mapView is null. The selected point and its address are the shared
 * state. setPoint and reset change them and then ask the listener to refresh. reverseGeocode opens
 * the sheet and lets ReverseGeocodeCallback fill in the address later through the package-level
 * accessors. Every point placed on the map is first converted with
 * CoordinateTransform.wgs84ToGcj02Point.
 */
package app.map;

import app.R;
import app.geo.AmapTiles;
import app.geo.CoordinateTransform;
import app.geo.CorrectedLocationOverlay;
import app.geo.ShareHelper;
import app.geo.SystemLocationProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * 地图面板：OSMDroid 地图 + GCJ-02 标记/定位 + 反向地理编码 + 信息底部对话框。
 *
 * 选中点按 WGS-84 保存；在地图上定位或画 overlay 时转成 GCJ-02。
 */
public class MapPanel {

    /** 宿主实现的回调：弹提示 / 取设置 / 网络客户端 / 地图点击 / 保存与打开位置 / 同步面板 */
    public interface MapPanelListener {
        void toast(String message);
        SharedPreferences getPrefs();
        OkHttpClient getClient();
        void onLongPress(GeoPoint point);
        void onSingleTap(GeoPoint point);
        /**
         * Receives longitude before latitude, taken from the WGS-84 selected point; the address
         * may be null when no geocode result has arrived.
         */
        void saveLocation(double longitude, double latitude, String name);
        void openInMaps(double longitude, double latitude, String addressHint);
        void refreshPanel();
    }

    private final Activity activity;
    private final LayoutInflater inflater;
    private final MapPanelListener listener;

    /**
     * Null until attach; showMarker relies on it being set, and the other map-touching methods
     * check it.
     */
    private MapView mapView;
    /**
     * At most one selection marker exists, because showMarker removes the previous one before
     * creating a new one.
     */
    private Marker marker;
    private MyLocationNewOverlay myLocationOverlay;

    /**
     * Null means nothing is selected; showInfoDialog, copyCoordinates and the geocode callback all
     * return early on null.
     */
    private GeoPoint selectedPoint;
    /**
     * Null until setPoint or a geocode result supplies it; while null, the sheet shows the default
     * no-address hint.
     */
    private String address;
    /**
     * Only showModeDialog reads or writes this; it starts at 0 to match the street tiles applied
     * in attach.
     */
    private int selectedMode = 0; // 0 标准、1 卫星

    /**
     * Kept so the next showInfoDialog can dismiss the previous sheet and so the sheet's buttons
     * can close the current one.
     */
    private BottomSheetDialog dialog;
    /**
     * Rebound to each newly inflated sheet, so a late geocode result writes into the sheet that is
     * currently open.
     */
    private TextView addressView;

    public MapPanel(Activity activity, MapPanelListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.inflater = LayoutInflater.from(activity);
    }

    // 供反向地理编码回调访问面板状态
    static Activity getActivityOf(MapPanel panel) {
        return panel.activity;
    }

    static TextView getAddressViewOf(MapPanel panel) {
        return panel.addressView;
    }

    /**
     * Writes the field directly without calling refreshPanel; the callback updates the sheet text
     * itself.
     */
    static void setAddressOf(MapPanel panel, String address) {
        panel.address = address;
    }

    // ----------------------------------------------------------
    // 生命周期
    // ----------------------------------------------------------

    public void resume() {
        // Forwarded to the osmdroid view; it does nothing before attach.
        if (mapView != null) mapView.onResume();
    }

    public void pause() {
        if (mapView != null) mapView.onPause();
    }

    public void destroy() {
        // Location updates are stopped before the map view is detached.
        if (myLocationOverlay != null) myLocationOverlay.disableMyLocation();
        if (mapView != null) mapView.onDetach();
    }

    // ----------------------------------------------------------
    // 公共 API
    // ----------------------------------------------------------

    /** 移除选中的标记点 */
    public void removeMarker() {
        if (mapView != null && marker != null) mapView.getOverlays().remove(marker);
        // marker is cleared even when mapView is null, so a later showMarker starts with no
        // marker.
        marker = null;
    }

    /**
     * 定位按钮：清除选中点，飞到当前定位；没有定位时退回上次保存的位置。
     */
    public void moveToMyLocation() {
        // The selection is cleared first, so the host panel refreshes with nothing selected before
        // the camera moves.
        removeMarker();
        selectedPoint = null;
        listener.refreshPanel();
        // A live fix is preferred. Like the saved location, it is treated as WGS-84 and converted
        // before animating.
        GeoPoint myLoc = myLocationOverlay != null ? myLocationOverlay.getMyLocation() : null;
        GeoPoint target = myLoc != null ? myLoc : loadLastLocation();
        // With neither a fix nor a usable saved location, the selection is still cleared but the
        // map stays where it is.
        if (target == null) return;
        if (mapView != null) {
            mapView.getController().animateTo(CoordinateTransform.wgs84ToGcj02Point(target));
        }
    }

    /** 清空选中点与地址并刷新面板 */
    public void reset() {
        removeMarker();
        selectedPoint = null;
        address = null;
        listener.refreshPanel();
    }

    /** 设置选中点与地址，刷新地图和面板；mapView 未绑定时忽略 */
    public void setPoint(GeoPoint point, String addr) {
        // A null mapView drops the call entirely, leaving selectedPoint and address unchanged.
        if (point == null || mapView == null) return;
        this.selectedPoint = point;
        this.address = addr;
        // The marker and camera use the GCJ-02 form, while selectedPoint keeps the WGS-84 value
        // passed in.
        showMarker(point);
        mapView.getController().animateTo(CoordinateTransform.wgs84ToGcj02Point(point));
        listener.refreshPanel();
    }

    // ----------------------------------------------------------
    // 对外只读
    // ----------------------------------------------------------

    public GeoPoint getSelectedPoint() { return selectedPoint; }
    public String getAddress() { return address; }

    /** 选中点的「纬度, 经度」文本，无选中点时为空串 */
    public String getCoordinateText() {
        // Example: latitude 39.9 and longitude 116.4 give "39.90000, 116.40000"; Locale.US keeps
        // the decimal separator a dot whatever the device locale.
        GeoPoint point = selectedPoint;
        if (point == null) {
            return "";
        }
        return String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), selectedPoint.getLongitude());
    }

    // ----------------------------------------------------------
    // 地图装配：MapEventsReceiver 转发 + 我的位置 overlay + tile source
    // ----------------------------------------------------------

    /** 绑定 MapView 并装配底图、点击事件与我的位置 overlay */
    public void attach(MapView mapView) {
        this.mapView = mapView;
        AmapTiles.applyTileSource(mapView, AmapTiles.STREET_TILES);
        this.mapView.setMultiTouchControls(true);
        this.mapView.setTilesScaledToDpi(true);

        // Zoom 16 is set first. With no saved location it is lowered to 3 and no center is set.
        AmapTiles.setZoomSafe(this.mapView, DEFAULT_ZOOM);
        GeoPoint lastLocation = loadLastLocation();
        if (lastLocation != null) {
            this.mapView.getController().setCenter(CoordinateTransform.wgs84ToGcj02Point(lastLocation));
        } else {
            this.mapView.getController().setZoom(DEFAULT_CHINA_ZOOM);
        }

        // 长按 / 单击转发给 listener
        MapEventsReceiver eventsReceiver = new MapEventsReceiver() {
            // Both handlers return true, so osmdroid treats the press or tap as consumed.
            @Override
            public boolean longPressHelper(GeoPoint p) {
                listener.onLongPress(p);
                return true;
            }

            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                listener.onSingleTap(p);
                return true;
            }
        };
        this.mapView.getOverlays().add(new MapEventsOverlay(eventsReceiver));

        // 我的位置 overlay：手绘圆点 + 方向箭头
        myLocationOverlay = new CorrectedLocationOverlay(new SystemLocationProvider(activity), this.mapView);
        myLocationOverlay.enableMyLocation();
        myLocationOverlay.setDrawAccuracyEnabled(true);
        myLocationOverlay.setPersonIcon(createDotBitmap());
        myLocationOverlay.setPersonHotspot(MARKER_ICON_HALF, MARKER_ICON_HALF);
        myLocationOverlay.setDirectionArrow(createDotBitmap(), createArrowBitmap());
        this.mapView.getOverlays().add(myLocationOverlay);

        // 首次定位后飞到当前位置，缩放不足时放大
        myLocationOverlay.runOnFirstFix(() -> activity.runOnUiThread(() -> {
            GeoPoint currentLocation = myLocationOverlay.getMyLocation();
            if (currentLocation != null && this.mapView != null) {
                this.mapView.getController().animateTo(CoordinateTransform.wgs84ToGcj02Point(currentLocation));
                if (this.mapView.getZoomLevelDouble() < AUTO_LOCATION_ZOOM) {
                    AmapTiles.setZoomSafe(this.mapView, AUTO_LOCATION_ZOOM);
                }
            }
        }));
    }

    private static final double DEFAULT_CHINA_ZOOM = 3.0;
    private static final double DEFAULT_ZOOM = 16.0;
    private static final double AUTO_LOCATION_ZOOM = 17.0;

    // ----------------------------------------------------------
    // 反向地理编码
    // ----------------------------------------------------------

    /** 调 Photon reverse，结果仅在「落点不变」时回填面板，防高速单击覆盖新状态 */
    public void reverseGeocode(double lat, double lon) {
        // The sheet opens at once with the current address or the hint, and the callback fills in
        // the address later; nothing opens when no point is selected.
        showInfoDialog();

        // A blank or whitespace-only setting falls back to the bundled default server. lat and lon
        // are appended with Java's default double text, e.g. lat=31.2&lon=121.5.
        String geocodeAddress = listener.getPrefs().getString("setting_geocode_address", "").trim();
        Request request = new Request.Builder()
                .url((geocodeAddress.isEmpty() ? activity.getString(R.string.default_geocode_address) : geocodeAddress)
                        + "/reverse?lang=default&lat=" + lat + "&lon=" + lon)
                .get()
                .build();
        // The callback captures the requested lat and lon, so a response for an earlier tap can be
        // recognised and ignored.
        listener.getClient().newCall(request).enqueue(new ReverseGeocodeCallback(this, lat, lon));
    }

    // ----------------------------------------------------------
    // 信息对话框：地址 + 经纬度 + 保存 / 复制 / 分享 / 打开地图 / 关闭
    // ----------------------------------------------------------

    /** 支持按钮-- 经纬度 / 分享 / 打开地图 / 关闭 */
    public void showInfoDialog() {
        // Returns without showing anything when nothing is selected or the activity is finishing.
        if (selectedPoint == null || activity.isFinishing()) return;

        // Dismissing the old sheet first keeps only one sheet on screen.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        View mapPanelView = inflater.inflate(R.layout.dialog_map_panel, null);

        addressView = mapPanelView.findViewById(R.id.addr1);
        TextView lon1 = mapPanelView.findViewById(R.id.lon1);
        TextView lat1 = mapPanelView.findViewById(R.id.lat1);
        // Full double precision is shown here, unlike the five decimals of getCoordinateText.
        lon1.setText(String.valueOf(selectedPoint.getLongitude()));
        lat1.setText(String.valueOf(selectedPoint.getLatitude()));

        addressView.setText(address == null ? activity.getString(R.string.default_no_address_hint) : address);
        // Each button re-reads selectedPoint at click time, so after a reset while the sheet is
        // open, save, share and copy do nothing.
        mapPanelView.findViewById(R.id.save2).setOnClickListener(v -> {
            if (selectedPoint != null) {
                listener.saveLocation(selectedPoint.getLongitude(), selectedPoint.getLatitude(), address);
                listener.toast(activity.getString(R.string.saved_to_favorites));
            }
        });
        // Tapping either coordinate row copies both values.
        mapPanelView.findViewById(R.id.lat).setOnClickListener(v -> copyCoordinates());
        mapPanelView.findViewById(R.id.lon).setOnClickListener(v -> copyCoordinates());

        // 分享「经度,纬度」文本
        mapPanelView.findViewById(R.id.share2).setOnClickListener(v -> {
            if (selectedPoint != null) {
                ShareHelper.share(activity, "分享位置",
                        selectedPoint.getLongitude() + "," + selectedPoint.getLatitude());
            }
        });

        // The sheet is dismissed before the host opens the external map.
        mapPanelView.findViewById(R.id.open_in_map).setOnClickListener(v -> {
            if (dialog != null) dialog.dismiss();
            if (selectedPoint != null) {
                listener.openInMaps(selectedPoint.getLongitude(), selectedPoint.getLatitude(), address);
            }
        });

        mapPanelView.findViewById(R.id.close1).setOnClickListener(v -> {
            if (dialog != null) dialog.dismiss();
        });

        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(mapPanelView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // 给 sheet 容器去掉默认白底，让 mapPanelView 自带的圆角背景透过来
        View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }

    /** 复制当前点经纬度到剪贴板 */
    public void copyCoordinates() {
        // The copied text is "lon:<longitude> lat:<latitude>", with longitude first, unlike
        // getCoordinateText. Nothing happens without a selection or a clipboard service.
        if (selectedPoint != null) {
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Label",
                        "lon:" + selectedPoint.getLongitude() + " lat:" + selectedPoint.getLatitude());
                clipboard.setPrimaryClip(clip);
                listener.toast(activity.getString(R.string.copied_coordinates));
            }
        }
    }

    /** 重建选中点 marker */
    private void showMarker(GeoPoint point) {
        // Removing the old marker first keeps the single-marker rule.
        removeMarker();
        marker = new Marker(mapView);
        GeoPoint gcj02Point = CoordinateTransform.wgs84ToGcj02Point(point);
        marker.setPosition(gcj02Point);
        marker.setAnchor(0.5f, 1.0f); // 底部中点对准坐标
        marker.setIcon(ResourcesCompat.getDrawable(mapView.getResources(), R.drawable.ic_map_annotation, null));
        mapView.getOverlays().add(marker);
        mapView.invalidate();
    }

    /** 读取最后一次保存的位置；缺失、无法解析或接近 0 的值一律归 null */
    public GeoPoint loadLastLocation() {
        SharedPreferences prefs = listener.getPrefs();
        try {
            // Both values are stored as strings, so a missing key, empty text or an unparsable
            // number all return null.
            String lngStr = prefs.getString("svc_last_lng", null);
            String latStr = prefs.getString("svc_last_lat", null);
            if (TextUtils.isEmpty(lngStr) || TextUtils.isEmpty(latStr)) {
                return null;
            }
            double lng = Double.parseDouble(lngStr);
            double lat = Double.parseDouble(latStr);
            // Either coordinate within 0.01 of zero counts as unset; e.g. latitude 0.005 returns
            // null even when longitude is valid.
            if (Math.abs(lng) < 0.01
                    || Math.abs(lat) < 0.01) {
                return null;
            }
            return new GeoPoint(lat, lng);
        } catch (Exception ignored) {
            return null;
        }
    }

    // ----------------------------------------------------------
    // 运行时手绘定位圆点与方向箭头位图
    // ----------------------------------------------------------
    private static final int MARKER_ICON_SIZE = 48;
    /**
     * Both bitmaps are 48 px squares; this value is their center and the person hotspot used in
     * attach.
     */
    private static final float MARKER_ICON_HALF = 24f;
    private static final int OVERLAY_HALO_COLOR = 0x2E1E88E5;
    private static final int OVERLAY_POINT_COLOR = 0xFFFFFFFF;
    private static final int BRAND_BLUE = 0xFF1E88E5;

    /** 画覆盖圆点（光圈 + 白底 + 蓝心） */
    private Bitmap createDotBitmap() {
        // Circles are painted largest first, so each smaller one covers the middle of the
        // previous: a radius 23 halo, then 12.5 white, then a 10 blue center, which leaves a 2.5
        // px white ring.
        Bitmap bitmap = Bitmap.createBitmap(MARKER_ICON_SIZE, MARKER_ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = MARKER_ICON_HALF;
        paint.setColor(OVERLAY_HALO_COLOR);
        canvas.drawCircle(center, center, 23f, paint);
        paint.setColor(OVERLAY_POINT_COLOR);
        canvas.drawCircle(center, center, 12.5f, paint);
        paint.setColor(BRAND_BLUE);
        canvas.drawCircle(center, center, 10f, paint);
        return bitmap;
    }

    /** 画方向箭头：白色描边 + 蓝色内填。 */
    private Bitmap createArrowBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(MARKER_ICON_SIZE, MARKER_ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        // The tip sits at the top center (24,4), the base corners at (9,44) and (39,44), and a
        // notch at (24,36) gives the arrowhead shape.
        path.moveTo(24f, 4f);
        path.lineTo(9f, 44f);
        path.lineTo(24f, 36f);
        path.lineTo(39f, 44f);
        path.close();
        // The stroke is drawn before the fill. The 4 px stroke straddles the path, so the blue
        // fill covers its inner half and leaves a 2 px white outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(OVERLAY_POINT_COLOR);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BRAND_BLUE);
        canvas.drawPath(path, paint);
        return bitmap;
    }


    /** 以透明窗口背景弹出自定义视图对话框 */
    private AlertDialog showDialog(View contentView) {
        // The window background is made transparent so the layout's own background shapes the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(contentView).create();
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        return dialog;
    }

    /** 手动输入经纬度的对话框 */
    public void showCoordinateInputDialog() {
        // Input is read only when confirm is tapped; cancel just dismisses.
        View inputCoordDialogView = inflater.inflate(R.layout.dialog_coordinate_input, null);
        AlertDialog inputCoordDialog = showDialog(inputCoordDialogView);

        EditText lngInput = inputCoordDialogView.findViewById(R.id.longitudeInput);
        EditText latInput = inputCoordDialogView.findViewById(R.id.latitudeInput);
        RadioGroup coordSystemRadioGroup = inputCoordDialogView.findViewById(R.id.coordSystemRadioGroup);

        inputCoordDialogView.findViewById(R.id.confirmBtn).setOnClickListener(v -> {
            String lonStr = lngInput.getText().toString().trim();
            String latStr = latInput.getText().toString().trim();
            // Checks run in order: blank, unparsable, longitude beyond ±180, latitude beyond ±90.
            // Each failure shows a toast and keeps the dialog open.
            if (TextUtils.isEmpty(lonStr) || TextUtils.isEmpty(latStr)) {
                listener.toast(activity.getString(R.string.toast_enter_invalid_coord));
                return;
            }
            double lat, lon;
            try {
                lon = Double.parseDouble(lonStr);
                lat = Double.parseDouble(latStr);
            } catch (NumberFormatException e) {
                listener.toast(activity.getString(R.string.toast_enter_invalid_coord));
                return;
            }
            if (Math.abs(lon) > 180) {
                listener.toast(activity.getString(R.string.toast_lng_range));
                return;
            }
            if (Math.abs(lat) > 90) {
                listener.toast(activity.getString(R.string.toast_lat_range));
                return;
            }

            // 按所选坐标系换算
            int checkedId = coordSystemRadioGroup.getCheckedRadioButtonId();
            // GCJ-02 and BD-09 input is converted back to WGS-84, the form selectedPoint is kept
            // in. When neither of these two buttons is checked, the values are kept as typed.
            if (checkedId == R.id.gcj02RadioButton) {
                GeoPoint wgs84Point = CoordinateTransform.iterateInverse(lat, lon);
                lat = wgs84Point.getLatitude();
                lon = wgs84Point.getLongitude();
            } else if (checkedId == R.id.bd09RadioButton) {
                // BD-09 input takes two steps: first to GCJ-02, then the iterative inverse to
                // WGS-84.
                GeoPoint gcj02Point = CoordinateTransform.bd09ToGcj02(lat, lon);
                GeoPoint wgs84Point = CoordinateTransform.iterateInversePoint(gcj02Point);
                lat = wgs84Point.getLatitude();
                lon = wgs84Point.getLongitude();
            }

            // setPoint stores the result with a fixed label as the address and moves the marker
            // and camera. With no mapView the dialog still closes but nothing is selected.
            GeoPoint geoPoint = new GeoPoint(lat, lon);
            setPoint(geoPoint, "手动输入的坐标");
            inputCoordDialog.dismiss();
        });

        inputCoordDialogView.findViewById(R.id.cancelBtn).setOnClickListener(v -> inputCoordDialog.dismiss());
    }

    /** 底图模式选择：标准 / 卫星 */
    public void showModeDialog() {
        View modeDialogView = inflater.inflate(R.layout.dialog_map_mode, null);
        AlertDialog modeDialog = showDialog(modeDialogView);

        TextView streetModeView = modeDialogView.findViewById(R.id.streetMode);
        TextView satelliteModeView = modeDialogView.findViewById(R.id.satelliteMode);

        // The current mode gets the selector background and a check mark; the other option gets
        // the plain background and empty text.
        streetModeView.setBackgroundResource(
                selectedMode == 0 ? R.drawable.dialog_coordinate_mode_selector : R.drawable.btn_coordinate_mode_bg);
        streetModeView.setText(selectedMode == 0 ? "✓" : "");

        satelliteModeView.setBackgroundResource(
                selectedMode == 1 ? R.drawable.dialog_coordinate_mode_selector : R.drawable.btn_coordinate_mode_bg);
        satelliteModeView.setText(selectedMode == 1 ? "✓" : "");

        // Tapping a description switches tiles at once and closes the dialog; okBtn only closes it
        // without changing mode.
        modeDialogView.findViewById(R.id.standardDesc).setOnClickListener(v -> {
            selectedMode = 0;
            AmapTiles.applyTileSource(mapView, AmapTiles.STREET_TILES);
            modeDialog.dismiss();
        });

        modeDialogView.findViewById(R.id.satelliteDesc).setOnClickListener(v -> {
            selectedMode = 1;
            AmapTiles.applyTileSource(mapView, AmapTiles.IMAGERY_TILES);
            modeDialog.dismiss();
        });

        modeDialogView.findViewById(R.id.okBtn).setOnClickListener(v -> modeDialog.dismiss());
    }
}
