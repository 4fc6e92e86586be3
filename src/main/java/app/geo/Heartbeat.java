/*
 * Stores a wall-clock timestamp in the default preferences on each beat. The sender counts as
 * alive while the latest timestamp is under ten seconds old, and clearing removes the key.
 */
package app.geo;

import android.content.Context;

import app.prefs.Prefs;

/**
 * 模拟服务的心跳：服务约每秒写一次时间戳，界面据此判断服务是否还活着。
 */
public final class Heartbeat {

    private static final String KEY = "mock_heartbeat";
    /** 超过这么久没心跳就算服务已死 */
    private static final long ALIVE_WINDOW_MS = 10000;

    private Heartbeat() {
    }

    public static void beat(Context context) {
        Prefs.get(context).edit().putLong(KEY, System.currentTimeMillis()).apply();
    }

    public static boolean isHeartbeatAlive(Context context) {
        long last = Prefs.get(context).getLong(KEY, 0);
        // A missing key reads as 0 and counts as not alive.
        return last > 0 && System.currentTimeMillis() - last < ALIVE_WINDOW_MS;
    }

    public static void clearHeartbeat(Context context) {
        Prefs.get(context).edit().remove(KEY).apply();
    }
}
