/*
 * Lets the user pick a point on an osmdroid map and drives MockService to report that point as the
 * device location. A point can come from a tap, a long-press, a search result or debug intent
 * extras. toggleMock is the single start, stop and teleport path: it checks the remote gate state,
 * network, GPS and the mock-location setting, then calls startMock, sendLocation or stopMock.
 * Those paths share the flags mockActive, pointSet, locked and verifying, while mockBinder stays
 * null until the ServiceConnection connects. A persisted "mock_running" flag together with
 * Heartbeat lets onCreate and onResume notice a killed service and restart it from the last point.
 */
package com.map.pocket;

import app.place.PlaceStore;

import app.map.MapPanel;
import app.map.RouteRecorder;
import app.map.SearchPanel;

import app.geo.AmapTiles;
import app.geo.CoordinateTransform;
import app.geo.DialogBuilder;
import app.geo.Heartbeat;
import app.geo.HintBar;
import app.geo.NetworkUtils;
import app.geo.RemoteGate;

import app.logging.Logger;

import app.prefs.Prefs;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import okhttp3.OkHttpClient;

import com.map.pocket.service.MockService;

import java.io.File;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * 主界面：地图选点、启动与停止位置模拟。
 */
public class MainActivity extends AppCompatActivity
        implements MapPanel.MapPanelListener,
                   RouteRecorder.RouteHost,
                   SearchPanel.SearchHost {

    /**
     * Holds the altitude setting, the "mock_running" flag read by resumeMockIfRunning, and the
     * one-shot flags that keep each prompt from showing twice.
     */
    private SharedPreferences prefs;

    private PlaceStore placeStore;

    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Reposts itself every 800 ms on the main looper; onResume removes any pending copy before
     * posting so only one loop runs, and onPause removes it, so the loop runs only while the
     * activity is resumed.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            pinTool.refreshProgress(); // 顺带刷进度
            uiHandler.postDelayed(this, 800);
        }
    };

    private MapPanel mapState;
    private RouteRecorder pinTool;
    private SearchPanel searchPanel;

    /**
     * Set only in onServiceConnected and cleared on disconnect or stopMock; every call through it
     * is null-guarded because binding finishes asynchronously after bindService.
     */
    private MockService.MockBinder mockBinder;
    private ServiceConnection serviceConnection;

    private boolean mockActive = false; // 正在模拟
    /**
     * Separates a freshly chosen point, which a press while running teleports to, from a point
     * already committed or restored, for which the same press stops the mock.
     */
    private boolean pointSet = false;   // 地图上已选点，待传送
    /**
     * locked keeps the start button from starting a mock; verifying is true from onCreate until
     * the first gate result arrives on the UI thread.
     */
    private boolean locked = false, verifying = false;
    private BroadcastReceiver blockedReceiver, routeReceiver;
    /**
     * Cleared by the delayed restart in resumeMockIfRunning once it runs, so that restart fires at
     * most once.
     */
    private boolean resumePending = false;
    /**
     * Time of the last autoResumeMock start, used for its 30-second debounce.
     */
    private long lastResumeTime = 0;

    private OkHttpClient httpClient;

    private LinearLayout startPanel;
    private ImageView toggleIcon;
    private TextView toggleLabel;
    private TextView statusText;
    private View statusDot;

    /**
     * Serves both as the toast shown when the locked button is pressed and as a state marker:
     * toggleMock compares it against the connection-failure text.
     */
    private String statusMessage = "该版本已停止使用";

    // ===== 逻辑 =====

    private void commitPoint(GeoPoint p) {
        // Called only after a point has been sent or started: it records it in history, clears the
        // map selection and pointSet, then shows the Wi-Fi dialog if Wi-Fi is on.
        placeStore.savePlace(mapState.getAddress(), p.getLongitude(), p.getLatitude());
        mapState.reset();
        pointSet = false;
        if (NetworkUtils.isWifiEnabled(this)) NetworkUtils.showWifiDialog(this);
    }

    /** 高度：每次发送现读，确保调“默认高度”立即生效 */
    private double readAltitude() {
        try {
            // The altitude is stored as a string and read on every send; unparsable text such as
            // "abc" falls back to 55.0.
            return Double.parseDouble(prefs.getString("setting_altitude", "55.0"));
        } catch (NumberFormatException e) {
            return 55.0;
        }
    }

    /** 向服务发一个点，再落历史、清地图 */
    private void sendLocation(GeoPoint wgs) {
        double alt = readAltitude();

        // With no binder yet, it starts a bind and asks the user to retry; nothing is sent or
        // committed and pointSet stays true, so the next press tries the same point again.
        if (mockBinder == null) {
            try { bindService(new Intent(this, MockService.class), serviceConnection, Context.BIND_AUTO_CREATE); } catch (Exception ignored) {}
            showMessage("定位服务正在恢复，过两秒再点一次", 1);
            return;
        }

        mockBinder.update(wgs.getLongitude(), wgs.getLatitude(), alt);
        showMessage("已传送", 0);
        commitPoint(wgs);
    }

    private void promptBackground() {
        // Three guards: a persisted "don't remind" choice, a per-instance flag, and an app that is
        // already exempt from battery optimizations.
        if (prefs.getBoolean("background_prompt_shown", false)) return;
        if (batteryPromptShown) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        } catch (Exception ignored) {}
        // Set before the dialog shows so later starts in this activity instance do not stack
        // another copy.
        batteryPromptShown = true;
        DialogBuilder.create(this)
                .setIconType(0)
                .setTitle("让它留在后台")
                .setMessage("切到游戏后，部分国产系统会在 30 秒左右把本应用清掉，模拟位置随之失效。\n"
                        + "\n"
                        + "点「一键授权」会弹系统框，选「允许」即可。\n"
                        + "系统没弹框的话，手动开两处：\n"
                        + "1. 设置 → 电池 → 应用耗电管理 → 本应用 → 允许后台运行\n"
                        + "2. 设置 → 应用 → 应用管理 → 本应用 → 允许自启动")
                .setPositiveButton("一键授权", v -> requestIgnoreBattery())
                .setNegativeButton("去应用详情", v -> openAppSettings())
                .setThirdButton("不再提醒", v ->
                        prefs.edit().putBoolean("background_prompt_shown", true).apply())
                .show();
    }

    /**
     * Per-instance only, so it resets when the activity is recreated, unlike the persisted
     * "background_prompt_shown".
     */
    private boolean batteryPromptShown = false;

    private void promptNotifications() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older systems skip
        // this prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return; // 已授权
        if (prefs.getBoolean("notif_asked", false)) return; // 问过就不再问
        // Marked before the dialog shows, so dismissing it with "暂不" also counts as having asked.
        prefs.edit().putBoolean("notif_asked", true).apply();

        DialogBuilder.create(this)
                .setIconType(0)
                .setTitle("开启通知，随时能停")
                .setMessage("通知栏那条常驻通知带「显示控件 / 隐藏控件」两个按钮，在别的应用里下拉就能操作。\n\n"
                        + "关掉通知不会影响定位，只是你只能回到本界面才能停止模拟。")
                .setPositiveButton("去开启", v -> {
                    try {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("暂不", null)
                .show();
    }

    /** 授权校验：结果为封禁时锁住开始按钮并停掉模拟 */
    private void checkGate(boolean hint) {
        // Runs only when RemoteGate.shouldBlock is true; evaluate runs on a separate thread and
        // its result is applied on the UI thread.
        if (!RemoteGate.shouldBlock(this)) return;
        final MainActivity self = this;
        new Thread(() -> {
            final int r = RemoteGate.evaluate(self);
            self.runOnUiThread(() -> {
                // The activity may have been closed while the check ran, so the result is dropped.
                if (self.isFinishing() || self.isDestroyed()) return;
                self.verifying = false;
                // Result 0 unlocks and 1 locks and stops any running mock; any other result
                // changes the UI only when hint is true, as from onCreate, and is ignored for the
                // onResume check.
                if (r == 0) {
                    self.unlockStartButton();
                } else if (r == 1) {
                    self.statusMessage = "该版本已停止使用";
                    self.lockStartButton();
                    if (self.mockActive) {
                        self.stopMock();
                        self.updateToggle(false);
                    }
                } else if (hint) {
                    self.statusMessage = "无法连接授权服务器，请检查网络后重试";
                    self.lockStartButton();
                }
            });
        }, "gate-check").start();
    }

    private void toggleMock() {
        // 校验中或已锁定时，只允许停止已启动的模拟
        if (verifying && !mockActive) {
            toast("正在校验授权，请稍候…");
            checkGate(true);
            return;
        }
        if (locked && !mockActive) {
            // This exact text is written by checkGate for an unreachable server; only in that case
            // does pressing retry the check, so both strings must stay identical.
            if ("无法连接授权服务器，请检查网络后重试".equals(statusMessage)) {
                toast("正在重新连接授权服务器…");
                checkGate(true);
            } else {
                toast(statusMessage);
            }
            return;
        }
        GeoPoint selected = mapState.getSelectedPoint();
        // These network and GPS checks gate sending and starting; stopping a running mock needs
        // neither.
        boolean stopping = mockActive && (selected == null || !pointSet);
        if (!stopping && !NetworkUtils.hasNetwork(this)) { toast(getString(R.string.f)); return; }
        if (!stopping && !NetworkUtils.isGpsEnabled(this)) { NetworkUtils.showLocationDialog(this); return; }

        // While running, a press with a fresh point teleports to it; otherwise the same press
        // stops the mock.
        if (mockActive) {
            if (selected != null && pointSet) {
                sendLocation(selected);
            } else {
                stopMock();
                updateToggle(false);
            }
            return;
        }

        // Starting requires this app to be selected as the system's mock location app, and a point
        // must already be chosen.
        if (!NetworkUtils.isMockLocationApp(this)) {
            NetworkUtils.showMockDialog(this);
            Logger.warn("MainActivity: mock location not allowed");
            return;
        }
        if (selected == null) {
            showMessage("先在地图上点一下选点", 1);
            return;
        }
        startMock(selected, true);
    }

    // ===== 权限 =====

    private void requestLocationPermission() {
        // Requests fine and coarse location together under request code 1002, only when fine
        // location is not yet granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1002);
        }
    }

    // ===== 调试 =====

    /** 调试入口：通过 test_lng / test_lat 两个 double extra 直接选点并开始模拟 */
    private void handleTestIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("test_lng") || !intent.hasExtra("test_lat")) return;
        double lng = intent.getDoubleExtra("test_lng", 0), lat = intent.getDoubleExtra("test_lat", 0);
        // A zero value counts as absent, so a point exactly on the equator or prime meridian
        // cannot be injected this way.
        if (lng == 0 || lat == 0) return;
        if (mockActive) stopMock();

        GeoPoint target = new GeoPoint(lat, lng);
        mapState.setPoint(target, "调试坐标");
        pointSet = true;

        MapView mv = getMapView();
        if (mv != null) {
            mv.getController().setZoom(15);
            // The selected point stays in WGS-84, but the map displays GCJ-02, so only the camera
            // center is converted.
            GeoPoint display = CoordinateTransform.wgs84ToGcj02Point(target);
            mv.getController().setCenter(display);
        }
        // Starting goes through toggleMock after 1.5 s, so the test path still passes every gate,
        // network and GPS check.
        startPanel.postDelayed(this::toggleMock, 1500);
    }

    // ===== 视觉 =====

    private void bindViews() {
        startPanel = findViewById(R.id.M);
        toggleIcon = findViewById(R.id.o);
        toggleLabel = findViewById(R.id.p);
        // The start panel is the only button that starts, stops or teleports.
        startPanel.setOnClickListener(v -> toggleMock());
        updateToggle(false);

        statusText = findViewById(R.id.J1);
        statusDot = findViewById(R.id.I1);

        View topMenu = findViewById(R.id.f);
        if (topMenu != null) topMenu.setOnClickListener(v -> showMenu());

        // 转发给定位按钮
        View rightEntry = findViewById(R.id.e);
        // The lookup of R.id.E happens at click time, so forwarding to the locate button works
        // even though bindControls attaches that button's listener after this method.
        if (rightEntry != null) {
            rightEntry.setOnClickListener(v -> {
                View locateButton = findViewById(R.id.E);
                if (locateButton != null) locateButton.performClick();
            });
        }

        refreshStatus();
        updateTutorialHint();
    }

    /** 教程提示：看过教程后隐藏 */
    private void updateTutorialHint() {
        View tip = findViewById(R.id.K);
        if (tip != null) tip.setVisibility(prefs.getBoolean("tutorial_seen", false) ? View.GONE : View.VISIBLE);
    }

    private void refreshStatus() {
        // Returns early if called before the views or the map panel exist.
        if (statusText == null || mapState == null) return;
        String coord = mapState.getCoordinateText();
        // Three states: simulating, a point chosen (coordinate text not empty), or nothing chosen;
        // each state has its own text, color and dot drawable.
        if (mockActive) {
            statusText.setText(coord.isEmpty() ? "模拟中" : "模拟中 · " + coord);
            statusText.setTextColor(0xFF1F7A4D);
            if (statusDot != null) statusDot.setBackgroundResource(R.drawable.k);
        } else if (!coord.isEmpty()) {
            statusText.setText("已选点 · " + coord);
            statusText.setTextColor(ContextCompat.getColor(this, R.color.d));
            if (statusDot != null) statusDot.setBackgroundResource(R.drawable.l);
        } else {
            statusText.setText("未选择位置 · 点地图选点或搜索");
            statusText.setTextColor(ContextCompat.getColor(this, R.color.d));
            if (statusDot != null) statusDot.setBackgroundResource(R.drawable.j);
        }
    }

    // ===== OSMDroid 配置 =====

    private void configureOsmdroid() {
        // Tile base path and cache both live under the app's external files directory "osmdroid".
        Configuration.getInstance().setOsmdroidBasePath(new File(getExternalFilesDir("osmdroid"), "base"));
        Configuration.getInstance().setOsmdroidTileCache(new File(getExternalFilesDir("osmdroid"), "tiles"));
        // This matches the User-Agent set on the OkHttpClient in onCreate.
        Configuration.getInstance().setUserAgentValue("MapToolbox-osmdroid/1.12.3 (Android)");
    }

    // ===== 电池优化：引导用户放行 =====
    private void requestIgnoreBattery() {
        try {
            // Asks the system to exempt the app from battery optimizations; if no activity handles
            // this, it falls back to the app details page.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // 打不开时退回应用详情页
            openAppSettings();
        }
    }

    // ===== 重开后检查服务是否还活着 =====
    private void resumeMockIfRunning() {
        // Set by startMock and cleared by stopMock; it survives the activity being destroyed.
        if (!prefs.getBoolean("mock_running", false)) return;
        // A live heartbeat means the service still runs, so the activity only rebinds and shows
        // the running state; pointSet is false so the next press stops instead of sending.
        if (Heartbeat.isHeartbeatAlive(this)) {
            mockActive = true;
            pointSet = false;
            try {
                bindService(new Intent(this, MockService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) {}
            updateToggle(true);
            return;
        }
        // 心跳没了：清掉状态，3.5 秒后自动重新拉起
        Logger.info("MainActivity: service gone, scheduling resume");
        // The stale flag and heartbeat are cleared first, so a second launch during the delay does
        // not schedule another restart.
        prefs.edit().putBoolean("mock_running", false).apply();
        Heartbeat.clearHeartbeat(this);
        resumePending = true;
        startPanel.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (!resumePending) return;
            // 带调试坐标启动时不自动恢复
            Intent launchIntent = getIntent();
            // Skipped when launched with debug extras, because handleTestIntent starts its own
            // mock.
            if (launchIntent != null && launchIntent.hasExtra("test_lng")) return;
            resumePending = false;
            toast("后台模拟曾被系统中断，已自动恢复");
            autoResumeMock();
        }, 3500);
    }

    /** 从上次的位置重新开始模拟 */
    private void autoResumeMock() {
        // No restart while the gate check is pending or has locked the app.
        if (verifying || locked) return;
        // 防抖：30 秒内不重复拉起
        long now = System.currentTimeMillis();
        // Debounce: a restart at t=0 followed by onResume at t=20 s is skipped; one at t=31 s
        // proceeds.
        if (now - lastResumeTime < 30000) return;
        lastResumeTime = now;
        GeoPoint lastPoint = mapState.loadLastLocation();
        if (lastPoint == null) { Logger.warn("MainActivity: resume skipped, no anchor"); return; }
        if (!NetworkUtils.isMockLocationApp(this)) { NetworkUtils.showMockDialog(this); return; }
        // saveToHistory is false, so the restored point is not written to history again.
        startMock(lastPoint, false); // startMock 内部会 bindService
        // Cleared after startMock so the restored point is not treated as a pending teleport
        // target.
        pointSet = false;
    }

    private void stopMock() {
        // Unbinding throws if not bound, which is ignored; the service is then stopped and every
        // piece of running state, including the heartbeat and the persisted flag, is cleared.
        try { unbindService(serviceConnection); } catch (Exception ignored) {}
        stopService(new Intent(this, MockService.class));
        mockActive = false;
        pointSet = false;
        mockBinder = null;
        Heartbeat.clearHeartbeat(this);
        prefs.edit().putBoolean("mock_running", false).apply();
    }

    private void unlockStartButton() {
        // No-op when already unlocked, so a repeated 0 result changes nothing.
        if (!locked) return;
        locked = false;
        verifying = false;
        if (startPanel != null) startPanel.setAlpha(1.0f);
    }

    private void promptNotifDenied() {
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) return; // 已授权
        // Shown at most once, and only when notifications are off at the moment the mock starts.
        if (prefs.getBoolean("notif_denied_hint", false)) return; // 只提一次
        prefs.edit().putBoolean("notif_denied_hint", true).apply();
        DialogBuilder.create(this)
                .setIconType(1)
                .setTitle("通知被关闭了")
                .setMessage("本机没给「位置助手」通知权限，所以通知栏看不到停止按钮。\n\n"
                        + "要停止模拟：回到本应用，点左下角那个按钮。\n"
                        + "想恢复通知栏按钮：系统设置 → 应用 → 位置助手 → 通知，允许通知。")
                .setPositiveButton("知道了", null)
                .setNegativeButton(null, null)
                .show();
    }

    // ===== 地图回调 =====

    @Override public void onSingleTap(GeoPoint wgsPoint) {
        // While a route is being recorded, taps add route pins instead of choosing the teleport
        // point.
        if (pinTool.isRecording()) {
            pinTool.addPoint(wgsPoint); // tap adds a pin while recording
            return;
        }
        // The tapped point is passed through iterateInversePoint before being stored as the
        // selection; a long-press does the same and also reverse-geocodes it.
        mapState.setPoint(CoordinateTransform.iterateInversePoint(wgsPoint), null);
        pointSet = true;
    }

    @Override public void onLongPress(GeoPoint wgsPoint) {
        if (pinTool.isRecording()) {
            pinTool.addPoint(wgsPoint); // long-press also adds a pin while recording
            return;
        }
        GeoPoint corrected = CoordinateTransform.iterateInversePoint(wgsPoint);
        mapState.setPoint(corrected, null);
        pointSet = true;
        mapState.reverseGeocode(corrected.getLatitude(), corrected.getLongitude());
    }

    @Override public void openInMaps(double wgsLng, double wgsLat, String name) {
        mapState.setPoint(new GeoPoint(wgsLat, wgsLng), name);
        pointSet = true;
        // pointSet is true here, so toggleMock starts a mock when idle or teleports when one is
        // already running.
        toggleMock(); // reuse existing flow: start or commit teleport
    }

    @Override public void openKeySettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Reports "simulating" only once the service binding has completed, not as soon as mockActive
     * is set.
     */
    @Override public boolean isSimulating() { return mockBinder != null; }
    @Override public boolean isPlaying()    { return mockBinder != null && mockBinder.isRunning(); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b);
        DrawerLayout drawerLayout = findViewById(R.id.L);
        drawerLayout.addDrawerListener(new ActionBarDrawerToggle(this, drawerLayout, R.string.y, R.string.x));
        // The drawer stays locked closed; the menu is the bottom sheet from showMenu.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        prefs = Prefs.get(this);
        // Every request made through this client gets the same User-Agent string that
        // configureOsmdroid sets.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", "MapToolbox-osmdroid/1.12.3 (Android)").build()))
                .build();

        placeStore = new PlaceStore(this);

        configureOsmdroid();

        mapState = new MapPanel(this, this);
        mapState.attach((MapView) findViewById(R.id.G0));
        pinTool = new RouteRecorder(this);
        pinTool.bind(findViewById(R.id.a1));
        searchPanel = new SearchPanel(this, placeStore);
        searchPanel.bind();

        // Order matters: bindViews needs mapState for refreshStatus, and createServiceConnection
        // must run before resumeMockIfRunning and handleTestIntent, which bind with that
        // connection.
        bindViews();
        bindControls();
        createServiceConnection();
        requestLocationPermission();
        promptNotifications();

        // 授权被封禁时锁住开始按钮并停掉模拟
        blockedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent it) {
                if (it != null && "com.map.pocket.GATE_BLOCKED".equals(it.getAction())) {
                    statusMessage = "该版本已停止使用";
                    lockStartButton();
                    if (mockActive) { stopMock(); updateToggle(false); }
                }
            }
        };
        registerReceiver(blockedReceiver, new IntentFilter("com.map.pocket.GATE_BLOCKED"));
        // 路线状态变化时刷新进度
        routeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent it) {
                if ("com.map.pocket.ROUTE_STATE".equals(it.getAction())) pinTool.updateProgress();
            }
        };
        registerReceiver(routeReceiver, new IntentFilter("com.map.pocket.ROUTE_STATE"));
        // 校验完成前锁住开始按钮，地图照常可用
        if (RemoteGate.shouldBlock(this)) {
            verifying = true;
            locked = true;
            statusMessage = "正在校验授权…";
            startPanel.setAlpha(0.4f);
        }
        // hint is true so an unreachable server shows its message and locks the button.
        checkGate(true);
        // Resume runs before the test intent; handleTestIntent stops any mock that resume turned
        // on.
        resumeMockIfRunning();
        handleTestIntent();
    }

    @Override protected void onDestroy() {
        if (routeReceiver != null) { try { unregisterReceiver(routeReceiver); } catch (Exception ignored) {} }
        if (blockedReceiver != null) { try { unregisterReceiver(blockedReceiver); } catch (Exception ignored) {} }
        // Unbinding does not stop the service that startForegroundService started, so a running
        // mock outlives the activity.
        if (mockActive) { try { unbindService(serviceConnection); } catch (Exception ignored) {} }
        mapState.destroy();
        placeStore.close();
        super.onDestroy();
    }

    @Override protected void onPause() {
        uiHandler.removeCallbacks(refreshRunnable);
        mapState.pause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        mapState.resume();
        // 回到前台再校验一次
        checkGate(false);
        // 服务在后台被系统杀掉时重新拉起
        if (mockActive && !verifying && !Heartbeat.isHeartbeatAlive(this)) {
            toast("后台模拟曾被系统中断，已自动恢复");
            autoResumeMock();
        }
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.post(refreshRunnable);

        updateTutorialHint();
        showFreeTip();
    }

    /** 首次进入弹一次免费声明 */
    private void showFreeTip() {
        if (prefs.getBoolean("KEY_SHOWN_FREE_TIP", false)) return;
        // The flag is saved before the 400 ms delay, so the notice shows at most once even if the
        // activity closes first.
        prefs.edit().putBoolean("KEY_SHOWN_FREE_TIP", true).apply();
        getWindow().getDecorView().postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            DialogBuilder.create(this)
                    .enableCustomColors()
                    .setIconType(0)
                    .setTitle(getString(R.string.r))
                    .setMessage(getString(R.string.p))
                    .setPositiveButton(getString(R.string.q), null)
                    .setNegativeButton(null, null)
                    .show();
        }, 400);
    }

    // ===== 地图控件 =====

    private void bindControls() {
        View h = findViewById(R.id.h);
        if (h != null) h.setOnClickListener(v -> mapState.showModeDialog());
        // This is the button the right-hand entry in bindViews forwards its clicks to.
        findViewById(R.id.E).setOnClickListener(v -> mapState.moveToMyLocation());
        // Zoom in and out by one level on the current map view.
        findViewById(R.id.M1).setOnClickListener(v -> AmapTiles.zoomBy(getMapView(), 1));
        findViewById(R.id.N1).setOnClickListener(v -> AmapTiles.zoomBy(getMapView(), -1));
        findViewById(R.id.c0).setOnClickListener(v -> mapState.showCoordinateInputDialog());
    }

    // ===== 菜单与设置 =====

    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    private void showMenu() {
        if (isFinishing() || isDestroyed()) return;
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View menuView = getLayoutInflater().inflate(R.layout.s, null);
        dialog.setContentView(menuView);
        menuView.findViewById(R.id.E1).setOnClickListener(v -> { dialog.dismiss(); startActivity(new Intent(this, HistoryActivity.class)); });
        menuView.findViewById(R.id.H1).setOnClickListener(v -> { dialog.dismiss(); startActivity(new Intent(this, SettingsActivity.class)); });
        menuView.findViewById(R.id.D1).setOnClickListener(v -> { dialog.dismiss(); startActivity(new Intent(this, TutorialActivity.class)); });
        menuView.findViewById(R.id.G1).setOnClickListener(v -> { dialog.dismiss(); startActivity(new Intent(this, SelfCheckActivity.class)); });
        menuView.findViewById(R.id.F1).setOnClickListener(v -> { dialog.dismiss(); pinTool.startRecording(); });
        menuView.findViewById(R.id.C1).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        // Clears the sheet container's background so the inflated menu's own background shows.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) sheet.setBackgroundColor(Color.TRANSPARENT);
    }

    private void lockStartButton() {
        // The toast shows only on the change from unlocked to locked, not on repeated lock calls.
        boolean fresh = !locked;
        locked = true;
        if (startPanel != null) startPanel.setAlpha(0.4f);
        if (fresh) toast(statusMessage);
    }

    // ===== 回调 =====

    @Override public double getTotalDistance() {
        // Distances read 0 until the service binding completes.
        if (mockBinder == null) return 0.0;
        return mockBinder.getTotalDistance();
    }
    @Override public double getTraveledDistance() {
        if (mockBinder == null) return 0.0;
        return mockBinder.getTraveled();
    }

    @Override public void rememberPlace(String name, String address, String lng, String lat) {
        try {
            // Coordinates arrive as strings; a parse failure shows a toast instead of changing the
            // selection.
            GeoPoint wgs = new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
            mapState.setPoint(wgs, name);
            pointSet = true;
        } catch (Exception e) { toast("这个地点打不开，换一个试试"); }
    }
    @Override public void saveLocation(double lng, double lat, String name) {
        placeStore.savePlace(name, lng, lat);
    }
    @Override public void refreshPanel() {
        refreshStatus();
    }
    /**
     * Looked up on each call rather than cached.
     */
    @Override public MapView getMapView() { return findViewById(R.id.G0); }
    @Override public Activity getActivity() { return this; }

    @Override public GeoPoint getCurrentPoint() { return mapState.loadLastLocation(); }
    /**
     * Route commands are dropped silently while the service is not bound.
     */
    @Override public void startWalking(List<double[]> path, double speed) { if (mockBinder != null) mockBinder.startRoute(path, speed); }
    @Override public void stopWalking() { if (mockBinder != null) mockBinder.stopRoute(); }
    @Override public SharedPreferences getPrefs() { return prefs; }
    @Override public void showMessage(String msg, int type) { HintBar.showHintWithMode(this, msg, type); }
    @Override public OkHttpClient getClient() { return httpClient; }

    @Override public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so the activity and its
        // receivers stay alive.
        moveTaskToBack(false);
    }

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) {
                mockBinder = (MockService.MockBinder) b;
            }
            @Override public void onServiceDisconnected(ComponentName n) { mockBinder = null; }
        };
    }

    @Override public void toast(String msg) { NetworkUtils.showMessage(this, msg); }

    private void updateToggle(boolean active) {
        // Label and icon follow the active flag, and the status line is refreshed with them.
        if (toggleLabel != null) toggleLabel.setText(active ? R.string.o : R.string.n);
        if (toggleIcon != null) toggleIcon.setImageResource(active ? R.drawable.v : R.drawable.K);
        refreshStatus();
    }

    /** 启动定位服务并传第一个定位点；通知被关时提示 */
    private void startMock(GeoPoint point, boolean saveToHistory) {
        Intent intent = new Intent(this, MockService.class);
        // The binder arrives later through serviceConnection; the first point reaches the service
        // through the start intent's extras instead.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        intent.putExtra("LNG_VALUE", point.getLongitude());
        intent.putExtra("LAT_VALUE", point.getLatitude());
        intent.putExtra("ALT_VALUE", readAltitude());
        startForegroundService(intent);
        mockActive = true;
        // Persisted so resumeMockIfRunning can detect the mock after the activity is recreated.
        prefs.edit().putBoolean("mock_running", true).apply();
        updateToggle(true);
        promptBackground();
        promptNotifDenied();
        // autoResumeMock passes false so a restored point is not saved to history again.
        if (saveToHistory) commitPoint(point);
    }

}
