/*
 * Sets up process-wide services when the application starts: the osmdroid map configuration, a
 * logger writing to logcat and a file, crash reporting, and an activity lifecycle listener, and
 * then runs IntegrityGuard.isGenuine on a separate thread so onCreate does not wait for it. The
 * lifecycle listener counts started activities. When the last one stops, it marks the app as being
 * in the background and calls MockService.requestAutoShow.
 */
package com.map.pocket;

import app.geo.CrashReporter;

import app.prefs.Prefs;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;

import android.app.Activity;
import android.app.Application;

import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import com.map.pocket.service.MockService;
import com.map.pocket.utils.IntegrityGuard;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public class AppCore extends Application {

    /**
     * Written only by the lifecycle callbacks below; volatile so a read from another thread sees
     * the latest value.
     */
    private static volatile boolean isForeground = false;

    /**
     * Number of activities between onActivityStarted and onActivityStopped. Only lifecycle
     * callbacks touch it, and Android delivers those on the main thread, so it has no
     * synchronization.
     */
    private int activityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        initMap();
        initLogger();
        CrashReporter.install(this);
        registerLifecycleCallbacks();
        LEGAL_NOTICE_DO_NOT_REVERSE.keepReferenced();
        // 在后台线程中做完整性校验
        new Thread(() -> {
            IntegrityGuard.isGenuine(this);
        }, "integrity-check").start();
    }

    /**
     * Logs only at ERROR level and above, to logcat and to a single file named MapToolbox.log
     * under the app's internal files/logs folder. If that folder cannot be created, the method
     * returns before XLog.init, which leaves XLog uninitialized.
     */
    private void initLogger() {
        deleteOldLogs();
        File logDir = new File(getFilesDir(), "logs");
        // 确保日志目录存在
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) return;
        }
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.ERROR)
                .tag("MapToolbox")
                .enableThreadInfo()
                .enableStackTrace(2)
                .enableBorder()
                .build();
        AndroidPrinter androidPrinter = new AndroidPrinter();
        // The value passed to cleanStrategy is 3 days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
        FilePrinter filePrinter = new FilePrinter.Builder(logDir.getPath())
                .fileNameGenerator(new ChangelessFileNameGenerator("MapToolbox.log"))
                .backupStrategy(new NeverBackupStrategy())
                .cleanStrategy(new FileLastModifiedCleanStrategy(3 * 24 * 60 * 60 * 1000L))
                .build();
        XLog.init(config, androidPrinter, filePrinter);
    }

    /**
     * Deletes each file directly inside the external-storage Logs folder and then the folder
     * itself; this folder is separate from the internal logs folder that initLogger writes to.
     * File.delete fails on a non-empty directory, so a subfolder holding files, and with it the
     * Logs folder, stays in place. Every failure is ignored.
     */
    private void deleteOldLogs() {
        try {
            File logDir = getExternalFilesDir("Logs");
            if (logDir == null || !logDir.exists()) return;
            File[] files = logDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            logDir.delete();
        } catch (Exception e) {
            // 删除旧日志失败不影响正常使用
        }
    }

    /**
     * The user agent and storage paths are set before load, and the three debug flags are set
     * after it, so they end up false whatever load applied.
     */
    private void initMap() {
        IConfigurationProvider config = Configuration.getInstance();
        config.setUserAgentValue(getPackageName());
        configureOsmdroid(config);
        config.load(this, Prefs.get(this));
        config.setDebugMode(false);
        config.setDebugTileProviders(false);
        config.setDebugMapTileDownloader(false);
    }

    private void configureOsmdroid(IConfigurationProvider config) {
        // Megabytes are converted to bytes: the maximum is 100 × 1024 × 1024 = 104,857,600, and
        // the trim target is (100 × 8 / 10) = 80 MB = 83,886,080.
        int cacheMb = 100;
        // getExternalFilesDir can return null when external storage is unavailable, and File(null,
        // child) then gives the relative path osmdroid.
        File osmdroidDir = new File(getExternalFilesDir(null), "osmdroid");
        config.setOsmdroidBasePath(osmdroidDir);
        config.setOsmdroidTileCache(osmdroidDir);
        config.setTileFileSystemCacheMaxBytes(cacheMb * 1024L * 1024);
        config.setTileFileSystemCacheTrimBytes((cacheMb * 8L / 10) * 1024L * 1024L);
        config.setCacheMapTileCount((short) 6);
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new BaseActivityCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                if (activityCount == 1) {
                    isForeground = true;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamping at zero stops a stop without a matching start from driving the count
                // negative. The branch runs on every stop that leaves the count at zero, and it
                // passes the application context rather than the stopping activity.
                activityCount = Math.max(activityCount - 1, 0);
                if (activityCount <= 0) {
                    activityCount = 0;
                    isForeground = false;
                    MockService.requestAutoShow(activity.getApplicationContext());
                }
            }
        });
    }

    /**
     * Gives empty bodies to the five callbacks the app ignores, so a subclass has to implement
     * only onActivityStarted and onActivityStopped.
     */
    private abstract static class BaseActivityCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
