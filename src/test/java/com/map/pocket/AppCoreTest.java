/*
 * Checks two effects of the application class once Robolectric has started it. Error-level log
 * lines reach a file under the app's files directory while debug-level lines are filtered out. The
 * default uncaught-exception handler writes exactly one crash report, which must name the thread,
 * a version line and the exception.
 */
package com.map.pocket;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.logging.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppCore 启动后：文件日志与崩溃日志。 */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    /**
     * Returns an empty string for a file not yet created, so the polling loop can call it before
     * the printer has written anything.
     */
    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void errorLandsInFileLog() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both tests rely on AppCore's start-up having run, so this guards that Robolectric
        // created that class as the application.
        assertTrue(application instanceof AppCore);
        Logger.log("debug-line");
        Logger.error("error-line");
        File log = new File(application.getFilesDir(), "logs/MapToolbox.log");
        // The file printer writes from its own thread.
        for (int i = 0; i < 100 && !read(log).contains("error-line"); i++) Thread.sleep(20);
        // The loop above waits at most 100 polls of 20 ms, about 2 s, before this assertion
        // decides.
        assertTrue(read(log).contains("error-line"));
        assertTrue("below the log level", !read(log).contains("debug-line"));
    }

    @Test
    public void uncaughtExceptionWritesCrashFile() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Calls the handler directly on a never-started thread, so the test process itself
            // keeps running. The finally re-installs the captured handler as default whatever the
            // call did.
            installed.uncaughtException(new Thread("crash-thread"), new IllegalStateException("crash-test"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        File[] files = new File(application.getExternalFilesDir(null), "crash").listFiles();
        // Exactly one report is expected in the crash directory.
        assertTrue(files != null && files.length == 1);
        String text = read(files[0]);
        // The report text doubles as the failure message, so a mismatch prints the whole report.
        assertTrue(text, text.contains("crash-thread\n") && text.contains("\n1.0 (1)\n") && text.contains("java.lang.IllegalStateException: crash-test"));
    }
}
