/*
 * Shows a short toast-like message bar at the bottom of an activity's window by adding a view
 * directly to the decor view. showHintWithMode runs on the main thread, removes any bar found by
 * the shared tag, then builds, fades in and slides in a new one. It also schedules dismissView to
 * fade the bar out and detach it, so at most one bar shows per window; a replaced bar's pending
 * dismissal finds it detached and does nothing.
 */
package app.geo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.DrawableRes;

public abstract class HintBar {
    /**
     * Serves both to move calls onto the main thread and to schedule the delayed dismissals.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "hint_bar_view";
    
    private static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 11 dp at density 2.625 is
        // 28.875, which gives 29.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    private static int getNavigationBarHeight(View root) {
        // Returns 0 when the view has no insets yet, such as before it is attached, or when the
        // lookup throws.
        try {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets == null) return 0;
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                : insets.getSystemWindowInsetBottom();
        } catch (Exception e) {
            return 0;
        }
    }
    
    // type 0 shows the info icon, type 2 shows no icon, any other type the warning icon
    private static View createHintView(Context context, CharSequence text, int type) {
        LinearLayout container = new LinearLayout(context);
        container.setTag(TAG);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setBackgroundResource(DrawableRes.ui_hint_bar_background);
        
        int hPad = dpToPx(context, 16);
        int vPad = dpToPx(context, 11);
        container.setPadding(hPad, vPad, hPad, vPad);
        container.setElevation(dpToPx(context, 6));
        
        ImageView icon = new ImageView(context);
        int iconSize = dpToPx(context, 18);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = dpToPx(context, 9);
        icon.setLayoutParams(iconParams);
        int iconRes = (type == 0) ? DrawableRes.ui_info_icon : DrawableRes.ui_warning_icon;
        icon.setImageResource(iconRes);
        // Hiding the icon with GONE and zeroing its margin keeps the text from being indented when
        // no icon is wanted.
        if (type == 2) {
            icon.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = 0;
        }
        container.addView(icon);
        
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        textView.setTextColor(0xFFF4F6FA);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setLineSpacing(dpToPx(context, 2), 1.0f);
        // Caps the text width at 80% of the screen width, e.g. 864 px on a 1080 px display, so
        // long messages wrap.
        int maxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        textView.setMaxWidth(maxWidth);
        container.addView(textView);
        
        return container;
    }
    
    private static void dismissView(ViewGroup parent, View oldView) {
        // Skips the fade when the bar was already removed, for instance by a newer hint; the end
        // action re-checks because removal can also happen during the 180 ms animation.
        if (oldView.getParent() == null) return;
        oldView.animate()
                .alpha(0f)
                .translationY(dpToPx(oldView.getContext(), 10))
                .setDuration(180)
                .withEndAction(() -> {
                    if (oldView.getParent() != null) parent.removeView(oldView);
                })
                .start();
    }
    
    public static void showHint(Activity activity, CharSequence text) {
        showHintWithMode(activity, text, 0);
    }
    
    public static void showHintWithMode(Activity activity, CharSequence text, int type) {
        if (activity == null || TextUtils.isEmpty(text)) return;
        // Calls from other threads are re-posted with the same arguments and handled later on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> showHintWithMode(activity, text, type));
            return;
        }
        // This is checked after the thread hop, since the activity may finish while the call is
        // queued.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        
        View decorView = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (!(decorView instanceof ViewGroup)) return;
        
        ViewGroup rootView = (ViewGroup) decorView;
        View oldHintView = rootView.findViewWithTag(TAG);
        if (oldHintView != null) {
            oldHintView.animate().cancel();
            rootView.removeView(oldHintView);
        }
        
        View hintView = createHintView(activity, text, type);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The margin of 88 dp plus the navigation bar height keeps the bar clear of the system
        // bar.
        params.bottomMargin = dpToPx(activity, 88) + getNavigationBarHeight(rootView);
        
        // The bar starts invisible and 14 dp below its final place, so the animation below fades
        // it in while sliding it up.
        hintView.setAlpha(0f);
        hintView.setTranslationY(dpToPx(activity, 14));
        rootView.addView(hintView, params);
        
        hintView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start();
        
        // The lambda captures this particular view, so the fade-out 2280 ms later cannot dismiss a
        // newer bar.
        mainHandler.postDelayed(() -> dismissView(rootView, hintView), 2280);
    }
}
