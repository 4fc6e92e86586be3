/*
 * Records uncaught exceptions as text files in a "crash" folder under the app's external files
 * directory, then passes them on to the default handler that was installed before. install wraps
 * that earlier handler. writeCrashLog builds a report with the time, thread name, device, app
 * version and stack trace, and writes it as UTF-8. It then prunes the folder so only the newest
 * ten files remain.
 */
package app.geo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public abstract class CrashReporter {

    public static void install(final Context context) {
        // The application context is captured so the process-wide handler does not keep the
        // caller's Activity alive.
        final Context app = context.getApplicationContext();
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                writeCrashLog(app, thread, throwable);
            } catch (Throwable ignored) {}
            // Chaining to the earlier handler keeps the normal crash handling; when none was set,
            // the throwable stops here.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private static void writeCrashLog(Context context, Thread thread, Throwable throwable)
            throws IOException {
        File dir = new File(context.getExternalFilesDir(null), "crash");
        // If the folder is missing and cannot be created, no report is written and no pruning
        // happens.
        if (!dir.exists() && !dir.mkdirs()) return;

        StringWriter sw = new StringWriter();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        sw.write("" + fmt.format(new Date()) + "\n");
        sw.write("" + thread.getName() + "\n");
        sw.write("" + Build.MANUFACTURER + " " + Build.MODEL
                + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n");
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            sw.write("" + packageInfo.versionName
                    + " (" + packageInfo.getLongVersionCode() + ")\n");
        } catch (Exception ignored) {}
        sw.write("\n");
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();

        File file = new File(dir, "crash_"
                + new SimpleDateFormat("", Locale.CHINA).format(new Date()) + ".txt");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(sw.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Keep only the 10 most recent crash files
        File[] files = dir.listFiles();
        if (files != null && files.length > 10) {
            // Files are sorted oldest first. With 13 files, the loop deletes indices 0 to 2 and
            // keeps the newest ten. Every file in the folder is counted, not only reports.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - 10; i++) {
                files[i].delete();
            }
        }
    }
}
