/*
 * Collects route waypoints tapped on the map, draws them as a polyline starting from the current
 * position, and drives a card that switches between recording controls and walking progress.
 * Waypoints are kept in WGS-84 and converted to GCJ-02 only for drawing; all walking is delegated
 * to the RouteHost. bind must run before startRecording, which otherwise returns without effect.
 * The recording flag gates both redrawRoute and refreshProgress, so stopRecording clears it before
 * redrawing, which removes the line.
 */
package app.map;

import app.R;
import app.geo.CoordinateTransform;
import app.prefs.Prefs;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

/**
 * 沿线模拟控制器：管理途经点录制、路线绘制与沿线行走 UI。
 */
public class RouteRecorder {

    /** 宿主提供的地图、模拟状态、行走控制与提示 */
    public interface RouteHost {
        GeoPoint getCurrentPoint();
        void showMessage(String message, int type);
        boolean isPlaying();
        boolean isSimulating();
        MapView getMapView();
        Activity getActivity();
        double getTraveledDistance();
        double getTotalDistance();
        void startWalking(List<double[]> route, double speedMps);
        void stopWalking();
    }

    private final RouteHost host;

    /** 途经点列表：存 [lat, lon]（WGS-84） */
    private final List<double[]> points = new ArrayList<>();
    /**
     * At most one polyline is on the map; redrawRoute removes the old one before building a new
     * one.
     */
    private Polyline polyline;
    /** 沿线录制 UI，由 bind() 收集引用 */
    private View rootView;
    private TextView infoText;
    private ProgressBar progressBar;
    private TextView distanceText;
    private View startPanel;
    private View stopPanel;
    private boolean recording;

    public RouteRecorder(RouteHost host) {
        this.host = host;
    }

    public boolean isRecording() {
        return recording;
    }

    /** 加一个途经点：地图点（GCJ-02）逆算回 WGS-84 后存入 */
    public void addPoint(GeoPoint point) {
        GeoPoint inv = CoordinateTransform.iterateInversePoint(point);
        points.add(new double[]{inv.getLatitude(), inv.getLongitude()});
        // Redraw and summary follow every change to the list, so the map line and the card text
        // stay in step.
        redrawRoute();
        updateSummary();
    }

    /**
     * 底部路线卡片绑定：
     *  - infoText             ← updateSummary()                 主摘要
     *  - progressBar / distanceText ← updateProgress / refreshProgress   底部走动进度
     *  - startPanel / stopPanel ← updatePanel()                 卡片主行切换
     */
    public void bind(View root) {
        rootView = root;
        infoText = root.findViewById(R.id.routeInfo);
        progressBar = root.findViewById(R.id.routeProgressBar);
        distanceText = root.findViewById(R.id.traveledText);
        startPanel = root.findViewById(R.id.routeStartPanel);
        stopPanel = root.findViewById(R.id.routeStopPanel);

        // Finish leaves recording entirely and also stops any walk.
        root.findViewById(R.id.routeFinishBtn).setOnClickListener(v -> stopRecording());
        root.findViewById(R.id.routeUndoBtn).setOnClickListener(v -> {
            // Undo removes only the most recently added point and does nothing on an empty list.
            if (!points.isEmpty()) {
                points.remove(points.size() - 1);
                redrawRoute();
                updateSummary();
            }
        });
        root.findViewById(R.id.routeClearBtn).setOnClickListener(v -> {
            points.clear();
            redrawRoute();
            updateSummary();
        });

        root.findViewById(R.id.routeSimStartBtn).setOnClickListener(v -> startSimulation());

        root.findViewById(R.id.routeSimStopBtn).setOnClickListener(v -> {
            // Stopping the walk keeps recording on and the waypoints intact, so the same route can
            // be started again.
            host.stopWalking();
            updatePanel(false);
            host.showMessage("已停止，位置停在当前位置", 2);
        });
    }

    /** 进入录制：清空途经点并显示路线卡片 */
    public void startRecording() {
        // Without bind there is no card, so recording is not entered.
        if (rootView == null) return;
        recording = true;
        points.clear();
        redrawRoute();
        updateSummary();
        rootView.setVisibility(View.VISIBLE);
        // The panel reflects a walk that is already in progress.
        updatePanel(host.isPlaying());
        host.showMessage("依次点途经点，点完按「开始沿线走」", 2);
    }

    /** 退出录制：停止行走、隐藏卡片并清空路线 */
    public void stopRecording() {
        recording = false;
        if (host.isPlaying()) host.stopWalking();
        if (rootView != null) rootView.setVisibility(View.GONE);
        // recording is false by now, so redrawRoute removes the polyline and draws nothing new.
        points.clear();
        redrawRoute();
    }

    /**
     * 用户点「开始沿线走」：没有途经点或模拟未启动时提示后返回。
     */
    private void startSimulation() {
        if (points.isEmpty()) {
            host.showMessage("先在地图上点至少一个途经点", 1);
            return;
        }
        if (!host.isSimulating()) {
            host.showMessage("模拟还没启动：先点底部主按钮开始模拟，再回来按这里", 1);
            return;
        }
        // The speed setting is a string in m/s; a missing or unparsable value keeps 1.2.
        double speed = 1.2;
        try {
            speed = Double.parseDouble(Prefs.get(host.getActivity()).getString("setting_walk", "1.2"));
        } catch (Exception ignored) {
            // 解析失败时沿用默认速度
        }
        // A copy of the list is passed, so a later undo or clear on the card does not change the
        // route being walked.
        host.startWalking(new ArrayList<>(points), speed);
        updatePanel(true);
        host.showMessage("开始沿线走 · " + String.format(Locale.US, "%.1f", speed) + " m/s", 0);
    }

    /** 刷新行走进度；行走结束后切回开始面板 */
    public void updateProgress() {
        if (progressBar == null) return;
        double traveled = host.getTraveledDistance();
        double total = host.getTotalDistance();
        // Progress uses a 0–1000 scale: 250 m of 1000 m gives 250, values past the total are
        // capped at 1000, and a zero total gives 0.
        int progress = total <= 0 ? 0 : (int) Math.min(1000.0, traveled / total * 1000.0);
        progressBar.setProgress(progress);
        distanceText.setText("已走 " + formatDistance(traveled) + " / " + formatDistance(total));
        // Once the host stops playing, the card returns to the start panel; the arrival message
        // shows only when traveled is within 1 m of the total.
        if (!host.isPlaying()) {
            updatePanel(false);
            if (total > 0 && traveled >= total - 1) {
                host.showMessage("已到达终点，位置停在路线末端", 0);
            }
        }
    }

    /** 录制中且正在行走时刷新进度 */
    public void refreshProgress() {
        // Unlike updateProgress, this never switches panels or announces arrival.
        if (!recording || progressBar == null || !host.isPlaying()) return;
        double traveled = host.getTraveledDistance();
        double total = host.getTotalDistance();
        progressBar.setProgress(total <= 0 ? 0 : (int) Math.min(1000.0, traveled / total * 1000.0));
        distanceText.setText("已走 " + formatDistance(traveled) + " / " + formatDistance(total));
    }

    /**
     * 切换开始 / 停止面板；切回开始面板时进度清零。
     */
    private void updatePanel(boolean simulating) {
        if (startPanel == null) return;
        // startPanel and stopPanel are always set to opposite visibility.
        startPanel.setVisibility(simulating ? View.GONE : View.VISIBLE);
        stopPanel.setVisibility(simulating ? View.VISIBLE : View.GONE);
        if (!simulating && progressBar != null) {
            progressBar.setProgress(0);
            distanceText.setText("已走 0 m / 0 m");
        }
    }

    /** 总路程格式化：< 1 km 显示米，否则显示千米留两位小数 */
    public static String formatDistance(double meters) {
        // Example: 850 gives "850 m" and 1500 gives "1.50 km".
        if (meters < 1000) return String.format(Locale.US, "%.0f m", meters);
        return String.format(Locale.US, "%.2f km", meters / 1000);
    }

    /** 等距近似的平面距离（米），适合短距离 */
    public static double distanceBetween(double latA, double lonA, double latB, double lonB) {
        // Degree differences are scaled to meters, with longitude shrunk by the cosine of the mean
        // latitude; e.g. points 0.001° of latitude apart give about 110.6 m.
        double dy = (latB - latA) * 110574;
        double dx = (lonB - lonA) * 111320 * Math.cos(Math.toRadians((latA + latB) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 重画路线：当前位置 → 各途经点，转成 GCJ-02 后画 polyline。
     */
    private void redrawRoute() {
        MapView mapView = host.getMapView();
        if (mapView == null) return;
        if (polyline != null) {
            mapView.getOverlays().remove(polyline);
            polyline = null;
        }
        // Nothing is drawn while not recording or with no waypoints.
        if (!recording || points.isEmpty()) {
            mapView.invalidate();
            return;
        }
        List<GeoPoint> geoPoints = new ArrayList<>();
        // The host's current point is treated as WGS-84 and leads the line, so the route shows the
        // leg from the present position.
        GeoPoint currentPoint = host.getCurrentPoint();
        if (currentPoint != null) {
            geoPoints.add(CoordinateTransform.wgs84ToGcj02Point(currentPoint));
        }
        for (double[] p : points) {
            geoPoints.add(CoordinateTransform.wgs84ToGcj02Point(new GeoPoint(p[0], p[1])));
        }
        // A single waypoint with no current point leaves fewer than two vertices, so no line is
        // drawn.
        if (geoPoints.size() < 2) {
            mapView.invalidate();
            return;
        }
        polyline = new Polyline(mapView);
        polyline.setPoints(geoPoints);
        polyline.setColor(0xFF2F6BFF);
        polyline.setWidth(8f);
        mapView.getOverlays().add(polyline);
        mapView.invalidate();
    }

    /**
     * 更新点数与全程距离摘要。
     */
    private void updateSummary() {
        if (infoText == null) return;
        if (points.isEmpty()) {
            infoText.setText("还没选点 · 在地图上点一下开始");
            return;
        }
        GeoPoint currentPoint = host.getCurrentPoint();
        // Legs are summed from the current point through each waypoint in order; without a current
        // point the first leg is skipped. Example: current (30, 120) and one waypoint (30.001,
        // 120) give 110.574 m, shown as "1 个点 · 全程 111 m".
        double[] prev = currentPoint == null ? null : new double[]{currentPoint.getLatitude(), currentPoint.getLongitude()};
        double totalDist = 0;
        for (double[] p : points) {
            if (prev != null) totalDist += distanceBetween(prev[0], prev[1], p[0], p[1]);
            prev = p;
        }
        String text = points.size() + " 个点 · 全程 " + formatDistance(totalDist);
        infoText.setText(text);
    }
}
