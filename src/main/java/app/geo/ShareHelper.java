/*
 * Sends a plain-text string through the system share sheet, with the given title shown on the
 * chooser.
 */
package app.geo;

import android.app.Activity;
import android.content.Intent;

/**
 * 系统分享：纯文本，带选择器。
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    public static void share(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
