/*
 * Groups static checks for internet, GPS, Wi-Fi and the mock-location app-op, together with
 * dialogs that send the user to the matching system settings screen. It also has a short toast
 * helper and a countdown timer that forwards ticks to a listener. The three public dialog methods
 * all route through showSettingsDialog. Its confirm button starts an intent for a settings action
 * and falls back to a toast if that fails.
 */
package app.geo;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 网络、定位、模拟位置权限的检查，对应的引导弹窗，以及提示和计时器。
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service is reported as no network rather than thrown.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Checks only that the active network claims internet capability, not that it is validated
        // or reachable.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isWifiEnabled(Context context) {
        // The Wi-Fi manager is fetched from the application context instead of the caller's
        // context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** 本应用是否已被选为「模拟位置信息应用」 */
    public static boolean isMockLocationApp(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Compares the app-op mode for this process uid and package against MODE_ALLOWED. Any
            // other mode, including the default, counts as not selected.
            return ops != null && ops.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                    Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (SecurityException e) {
            // A SecurityException from checkOp is reported as not selected.
            return false;
        }
    }

    public static void showLocationDialog(Activity activity) {
        showSettingsDialog(activity, "定位服务没开",
                "模拟位置要在系统定位（GPS）开着时才生效。点「去开启」打开定位设置。",
                "去开启", "取消", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static void showMockDialog(Activity activity) {
        showSettingsDialog(activity, "还不是模拟位置应用",
                "设置 → 系统 → 开发者选项 → 选择模拟位置信息应用 → 位置助手。\n\n"
                        + "找不到这一项，先到「关于手机」连点版本号 7 次打开开发者选项。",
                "去设置", "取消", Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
    }

    public static void showWifiDialog(Activity activity) {
        showSettingsDialog(activity, "建议关闭 WLAN",
                "系统定位会优先参考 WLAN/基站，开着 WLAN 容易把模拟位置带偏。关掉 WLAN，改用移动数据。",
                "去关闭", "暂不", Settings.ACTION_WIFI_SETTINGS);
    }

    /** 提示框：确认按钮打开 action 对应的系统设置 */
    private static void showSettingsDialog(Activity activity, String title, String message,
                                           String positive, String negative, String action) {
        // The positive button passes the given settings action to openSettings; the negative
        // button is given no handler.
        DialogBuilder.create(activity)
                .setIconType(1)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, v -> openSettings(activity, action))
                .setNegativeButton(negative, null)
                .show();
    }

    private static void openSettings(Activity activity, String action) {
        try {
            // Any exception from startActivity, such as no activity handling the action, shows a
            // toast instead.
            activity.startActivity(new Intent(action));
        } catch (Exception e) {
            showMessage(activity, "打不开系统设置，请手动到设置里开启");
        }
    }

    /** 倒计时：每 step 毫秒 onTick，total 毫秒后 onFinish；可在 onFinish 里再次 start。 */
    public static class TickTimer extends CountDownTimer {

        public interface TickListener {
            void onTick(long millisUntilFinished);

            void onFinish();
        }

        /**
         * Null until setListener is called; ticks and finish events are dropped while it is null.
         */
        private TickListener listener;

        public TickTimer(long total, long step) {
            // total is the countdown length and step the tick interval, both in milliseconds; for
            // example, 10000 and 1000 tick about once a second for ten seconds.
            super(total, step);
        }

        public void setListener(TickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (listener != null) listener.onTick(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            if (listener != null) listener.onFinish();
        }
    }
}
