/*
 * Feeds a simulated position into the gps and network test providers once per second. An intent
 * that carries LNG_VALUE puts the service in the foreground, and the first such intent also
 * registers the providers and starts the tick loop; the service then teleports to the given point.
 * Later position changes come from the bound MockBinder or the floating joystick. Each tick first
 * advances along a route if one is being walked, then pushes the point to both providers, saves it
 * to preferences and writes a heartbeat. The static running field lets requestAutoShow reach the
 * live instance.
 */
package com.map.pocket.service;

import app.geo.Heartbeat;
import app.logging.Logger;
import app.map.RouteRecorder;
import app.prefs.Prefs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.map.pocket.joystick.JoystickOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 模拟定位服务：每秒把当前点写进 gps / network 测试提供者，带前台通知、心跳、沿线行走和悬浮摇杆。
 */
public class MockService extends Service {

    private static final String CHANNEL_ID = "mock_location";
    private static final int NOTIFY_ID = 1;
    private static final String ACTION_SHOW = "com.map.pocket.SHOW_CONTROLS";
    private static final String ACTION_HIDE = "com.map.pocket.HIDE_CONTROLS";
    /**
     * Broadcast to this package whenever route walking starts or stops; it carries no extras.
     */
    private static final String ROUTE_STATE = "com.map.pocket.ROUTE_STATE";
    /**
     * Both providers receive the same point on every push.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long TICK_MS = 1000;

    /** 正在模拟的服务实例；没在跑时为 null */
    private static MockService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MockBinder binder = new MockBinder();
    private LocationManager locationManager;
    private JoystickOverlay overlay;

    /**
     * Current simulated position, in degrees, with altitude in metres; every push reads these
     * fields.
     */
    private double lng, lat, alt;
    /** 移动中才带方位角和速度 */
    private boolean moving;
    private float bearing, speed;

    /** 沿线行走：[lat, lon] 途经点、下一个途经点下标、速度（m/s）、全程与已走（米） */
    private List<double[]> route;
    /**
     * Index into route of the next waypoint still to be reached; reaching route.size() ends the
     * walk.
     */
    private int nextIndex;
    private double routeSpeed, totalDistance, traveled;
    private boolean walking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Distance per tick is speed times tick length; for example, 1.4 m/s over 1000 ms
            // moves 1.4 metres.
            if (walking) stepRoute(routeSpeed * TICK_MS / 1000d);
            push();
            // 摇杆松开后下一拍不再带速度
            if (!walking) moving = false;
            // Reschedules itself, so the loop runs until onDestroy removes the callback.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** 应用切到后台时调用：服务在跑且有悬浮窗权限才显示控件，从不启动服务 */
    public static void requestAutoShow(Context context) {
        if (running != null && Settings.canDrawOverlays(context)) running.showControls();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_SHOW.equals(action)) {
            showControls();
        } else if (ACTION_HIDE.equals(action)) {
            if (overlay != null) overlay.hideAll();
        } else if (intent != null && intent.hasExtra("LNG_VALUE")) {
            // startForeground is called on every start that carries coordinates, but the providers
            // and the tick loop are set up only once, guarded by running.
            startForeground(NOTIFY_ID, buildNotification());
            if (running == null) {
                addProviders();
                running = this;
                handler.post(tick);
                Logger.info("MockService: started");
            }
            // A missing latitude or longitude defaults to 0, and a missing altitude to 55 metres.
            teleport(intent.getDoubleExtra("LNG_VALUE", 0), intent.getDoubleExtra("LAT_VALUE", 0),
                    intent.getDoubleExtra("ALT_VALUE", 55.0));
        }
        // 被系统杀掉后不自动重启，由界面按心跳恢复
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The tick is removed first, so no later push writes to the providers being removed.
        handler.removeCallbacks(tick);
        stopWalk();
        // Clears running only if it still points at this instance.
        if (running == this) running = null;
        for (String p : PROVIDERS) {
            try {
                // Each provider is disabled and removed on its own, and failures such as a
                // provider never added are ignored.
                locationManager.setTestProviderEnabled(p, false);
                locationManager.removeTestProvider(p);
            } catch (Exception ignored) {}
        }
        if (overlay != null) overlay.destroy();
        overlay = null;
        // Clearing the heartbeat lets the interface see the service as stopped at once instead of
        // waiting out the alive window.
        Heartbeat.clearHeartbeat(this);
        Logger.info("MockService: stopped");
        super.onDestroy();
    }

    /** 通知：自己的渠道，两个按钮发回本服务显示 / 隐藏控件 */
    private android.app.Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with the same id does not fail, so this can run
        // on every start.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "位置模拟", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("位置模拟中")
                .setOngoing(true)
                .addAction(0, "显示控件", actionIntent(ACTION_SHOW, 1))
                .addAction(0, "隐藏控件", actionIntent(ACTION_HIDE, 2))
                .build();
    }

    private PendingIntent actionIntent(String action, int code) {
        Intent i = new Intent(this, MockService.class).setAction(action);
        // Each button gets its own request code. The intent targets this service with only an
        // action, which onStartCommand routes to show or hide.
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void addProviders() {
        for (String p : PROVIDERS) {
            try {
                // Declares no network, satellite, cell or cost requirement, and support for
                // altitude, speed and bearing.
                locationManager.addTestProvider(p, false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                locationManager.setTestProviderEnabled(p, true);
            } catch (Exception e) {
                // 未被选为模拟位置应用时会抛 SecurityException
                Logger.warn("MockService: add provider " + p + " failed: " + e);
            }
        }
    }

    /** 把当前点写给测试提供者，记下最后位置并写心跳 */
    private void push() {
        for (String p : PROVIDERS) {
            Location loc = new Location(p);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAltitude(alt);
            // Accuracy is fixed at 1 metre.
            loc.setAccuracy(1f);
            loc.setTime(System.currentTimeMillis());
            // Elapsed realtime is set along with wall time because setTestProviderLocation rejects
            // incomplete locations on recent Android.
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Bearing and speed are set only while moving; otherwise the location carries neither.
            if (moving) {
                loc.setBearing(bearing);
                loc.setSpeed(speed);
            }
            try {
                locationManager.setTestProviderLocation(p, loc);
            } catch (Exception ignored) {}
        }
        // Stored as strings in the default preferences.
        Prefs.get(this).edit()
                .putString("svc_last_lng", String.valueOf(lng))
                .putString("svc_last_lat", String.valueOf(lat))
                .apply();
        Heartbeat.beat(this);
    }

    /** 传送：手动换点时结束沿线行走 */
    private void teleport(double newLng, double newLat, double newAlt) {
        // A manual jump ends any route walk first, which broadcasts the route state.
        stopWalk();
        lng = newLng;
        lat = newLat;
        alt = newAlt;
        moving = false;
        if (overlay != null) overlay.updatePosition(lat, lng, alt);
        push();
    }

    /** 摇杆：向东 rateX 千米、向北 rateY 千米 */
    private void move(double speedMps, double rateX, double rateY, double angle) {
        stopWalk();
        // Metres per degree are 110574 north-south and 111320 times cos(latitude) east-west, so
        // rateY 0.01 km adds 10 / 110574, about 0.00009 degrees. Longitude uses the latitude after
        // the north step.
        lat += rateY * 1000 / 110574;
        lng += rateX * 1000 / (111320 * Math.cos(Math.toRadians(lat)));
        // Normalises any angle into the range 0 to 360; for example, -90 becomes 270 and 450
        // becomes 90.
        bearing = (float) ((angle % 360 + 360) % 360);
        speed = (float) speedMps;
        moving = true;
        if (overlay != null) overlay.updatePosition(lat, lng, alt);
        push();
    }

    private void showControls() {
        // Without overlay permission nothing is shown and no overlay is built.
        if (!Settings.canDrawOverlays(this)) return;
        // The overlay is built once and reused; later calls only refresh its position and show it.
        if (overlay == null) {
            overlay = new JoystickOverlay(this);
            overlay.setMoveListener(new JoystickOverlay.MoveListener() {
                @Override
                public void onMove(double speedMps, double rateX, double rateY, double angle) {
                    move(speedMps, rateX, rateY, angle);
                }

                @Override
                public void onTeleport(double lng, double lat, double alt) {
                    teleport(lng, lat, alt);
                }
            });
        }
        overlay.updatePosition(lat, lng, alt);
        overlay.showCurrentPanel();
    }

    // ===== 沿线行走 =====

    /** 沿折线走 meters 米，到最后一个途经点停下 */
    private void stepRoute(double meters) {
        // Spends the step across as many waypoints as it covers. For example, with 5 m to go and
        // the next waypoint 3 m away, it snaps to that waypoint and then moves 2 m towards the
        // following one.
        while (meters > 0 && nextIndex < route.size()) {
            double[] p = route.get(nextIndex);
            double d = RouteRecorder.distanceBetween(lat, lng, p[0], p[1]);
            // Flat offsets in metres east and north, using the mean latitude, give the heading;
            // atan2(dx, dy) measures clockwise from north.
            double dx = (p[1] - lng) * 111320 * Math.cos(Math.toRadians((lat + p[0]) / 2));
            double dy = (p[0] - lat) * 110574;
            // Bearing is left unchanged when the position is already on the waypoint, where both
            // offsets are zero.
            if (d > 0) bearing = (float) ((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
            if (d <= meters) {
                lat = p[0];
                lng = p[1];
                traveled += d;
                meters -= d;
                nextIndex++;
            } else {
                // Moves linearly in degrees by the fraction meters / d of the remaining distance
                // to the waypoint.
                lat += (p[0] - lat) * meters / d;
                lng += (p[1] - lng) * meters / d;
                traveled += meters;
                meters = 0;
            }
        }
        // Reaching the final waypoint ends the walk, and the position stays on it.
        if (nextIndex >= route.size()) stopWalk();
    }

    private void stopWalk() {
        // Returns early when not walking, so repeated stops send no extra state broadcast.
        if (!walking) return;
        walking = false;
        // moving is cleared too, so the next push carries no bearing or speed.
        moving = false;
        sendBroadcast(new Intent(ROUTE_STATE).setPackage(getPackageName()));
    }

    /** 绑定接口：界面传送、沿线行走与进度 */
    public class MockBinder extends Binder {

        public void update(double lng, double lat, double alt) {
            teleport(lng, lat, alt);
        }

        /** path 为 [lat, lon] 列表，从当前点出发按 speedMps 走 */
        public void startRoute(List<double[]> path, double speedMps) {
            // A null or empty path is ignored, and any current walk continues.
            if (path == null || path.isEmpty()) return;
            // Copies the list so the caller's later changes to it do not affect the walk; the
            // point arrays themselves are shared.
            route = new ArrayList<>(path);
            nextIndex = 0;
            routeSpeed = speedMps;
            traveled = 0;
            // 与 RouteRecorder 摘要同算法：当前点 → 各途经点
            totalDistance = 0;
            // The total starts from the current point; for example, current point to A at 100 m
            // and A to B at 50 m gives 150 m.
            double[] prev = {lat, lng};
            for (double[] p : route) {
                totalDistance += RouteRecorder.distanceBetween(prev[0], prev[1], p[0], p[1]);
                prev = p;
            }
            // The tick loop picks the walk up on its next run; this method moves nothing itself.
            walking = true;
            moving = true;
            speed = (float) speedMps;
            sendBroadcast(new Intent(ROUTE_STATE).setPackage(getPackageName()));
        }

        public void stopRoute() {
            stopWalk();
        }

        /** 正在沿线行走 */
        public boolean isRunning() {
            return walking;
        }

        public double getTotalDistance() {
            return totalDistance;
        }

        public double getTraveled() {
            return traveled;
        }
    }
}
