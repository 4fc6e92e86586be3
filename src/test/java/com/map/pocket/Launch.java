/*
 * Runs the real launcher activity under Robolectric's native graphics mode and reports the result
 * in three forms. New toasts are printed as the looper advances. The visible texts of the activity
 * window and of each dialog still showing are dumped depth-first. The decor view is rendered to a
 * PNG. Nothing is asserted; a person reads the output.
 */
package com.map.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not a test: Robolectric does the host's part. It launches the app through the
 * manifest's launcher intent, with the app's own debug extras when -Dtest_lng / -Dtest_lat are given, runs the
 * main looper for a few seconds, prints what the user would see and saves a screenshot as target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, and the activity class is read from
        // its component rather than named here.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        String lng = System.getProperty("test_lng"), lat = System.getProperty("test_lat");
        // Both properties must be given; with only one set, no extras are added. A non-numeric
        // value makes parseDouble throw.
        if (lng != null && lat != null) {
            intent.putExtra("test_lng", Double.parseDouble(lng));
            intent.putExtra("test_lat", Double.parseDouble(lat));
        }
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        Activity activity = controller.get();

        // Holds the number of toasts already seen, so each pass prints only the latest new one.
        // Two toasts within one 100 ms step would show only the second.
        int toasts = 0;
        for (int i = 0; i < 50; i++) {
            // The real sleep lets background threads progress while idleFor advances the looper
            // clock. The 50 passes cover about 5 s of each.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.println("== " + activity.getTitle() + " ==");
        printTexts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialogs list also keeps dialogs that were later dismissed, so those are
            // skipped.
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog ==");
            printTexts(dialog.getWindow().getDecorView());
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; the view can be drawn into a real bitmap because
        // the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist there.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so only what the user would see gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
