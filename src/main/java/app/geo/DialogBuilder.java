/*
 * Builds and shows a full-screen custom Dialog from an inflated layout, configured by chained
 * setters and then one show call. show attaches the content view and fills it in a fixed order:
 * icon, titles, optional input field, optional item list and buttons. An optional dark color
 * scheme runs last and overwrites colors set earlier. Results come back through StringCallback for
 * buttons and the input field, and through IndexCallback for list rows. Each callback fires after
 * the dialog is dismissed.
 */
package app.geo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public final class DialogBuilder {
    private String title;
    private String message;
    private String inputText;
    private String inputHint;
    private String positiveText;
    /**
     * Starts non-null, so the negative button is shown by default; it is hidden only when
     * setNegativeButton is given null text.
     */
    private String negativeText = "";
    /**
     * While null, the third button keeps whatever visibility its layout declares.
     */
    private String thirdText;
    private String[] items;
    private StringCallback positiveListener;
    private StringCallback negativeListener;
    private StringCallback thirdListener;
    private IndexCallback itemListener;
    /**
     * Values 1 and 3 select the alert icon; 2 and any other value select the info icon. Each value
     * has its own tint and circle color, and 3 also gives the positive button an alert background.
     */
    private int iconType = 0;
    private boolean customColors = false;
    /**
     * -1 matches no row index, so no item is highlighted unless setItems sets one.
     */
    private int selectedIndex = -1;
    private final Activity activity;
    /**
     * Inflated once per builder with no parent; show puts this same view into the Dialog it
     * creates.
     */
    private final View contentView;

    private DialogBuilder(Activity activity) {
        this.activity = activity;
        this.contentView = activity.getLayoutInflater()
                .inflate(LayoutRes.dialog, null);
    }

    public static DialogBuilder create(Activity activity) {
        return new DialogBuilder(activity);
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setInputText(String inputText) {
        // Null becomes an empty string because a non-null inputText is what makes the input field
        // appear.
        this.inputText = inputText != null ? inputText : "";
        return this;
    }

    public DialogBuilder setInputHint(String hint) {
        this.inputHint = hint;
        return this;
    }

    public DialogBuilder setPositiveButton(String text, StringCallback listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(String text, StringCallback listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public DialogBuilder setThirdButton(String text, StringCallback listener) {
        this.thirdText = text;
        this.thirdListener = listener;
        return this;
    }

    public DialogBuilder setIconType(int type) {
        this.iconType = type;
        return this;
    }

    /**
     * selectedIndex picks the row drawn as highlighted; the listener receives the tapped row's
     * position in items.
     */
    public DialogBuilder setItems(String[] items, int selectedIndex, IndexCallback listener) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.itemListener = listener;
        return this;
    }

    public DialogBuilder enableCustomColors() {
        this.customColors = true;
        return this;
    }

    public void show() {
        // In this case no dialog is created and no callback ever fires.
        if (activity == null || activity.isFinishing()) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        // The window is stretched to MATCH_PARENT below, so this view fills the screen and a tap
        // on its bare area acts as a tap outside the card.
        contentView.setOnClickListener(v -> dialog.dismiss());

        // applyCustomColors runs after these calls, so its colors replace the icon tint, circle
        // background and positive button background set here.
        applyIconStyle();
        bindTitles();
        bindInput(dialog);
        bindItems(dialog);
        bindButtons(dialog);

        if (customColors) applyCustomColors();

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background plus the dim flag means only the card is drawn, over
            // a darkened screen.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            if (inputText != null) {
                // Keeps the soft keyboard up while the input field is in use.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        dialog.show();

        EditText editText = contentView.findViewById(IdRes.input);
        if (inputText != null && editText != null) {
            editText.requestFocus();
            // Focus is taken at once, but the keyboard is requested 120 ms after show. Any
            // exception is ignored, which leaves the field focused without a keyboard.
            editText.postDelayed(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ignored) {}
            }, 120);
        }
    }

    private void bindInput(final Dialog dialog) {
        final EditText editText = contentView.findViewById(IdRes.input);
        if (editText == null) return;

        if (inputText == null) {
            editText.setVisibility(View.GONE);
            return;
        }

        editText.setVisibility(View.VISIBLE);
        editText.setText(inputText);
        // Puts the cursor after the preset text.
        editText.setSelection(inputText.length());

        if (inputHint != null) editText.setHint(inputHint);

        // Any editor action, such as the keyboard's done key, confirms the same way as the
        // positive button; returning true consumes the action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            confirmInput(dialog);
            return true;
        });
    }

    /**
     * Shared by the positive button and the editor action. The listener gets the trimmed text, so
     * "  Home " becomes "Home", or null when no input field was set up. The dialog is dismissed
     * before the callback runs.
     */
    private void confirmInput(final Dialog dialog) {
        EditText editText = contentView.findViewById(IdRes.input);
        String value = null;
        if (editText != null && inputText != null) {
            value = editText.getText().toString().trim();
        }
        dialog.dismiss();
        if (positiveListener != null) positiveListener.onStringResult(value);
    }

    private void bindTitles() {
        TextView titleText = contentView.findViewById(IdRes.title);
        TextView messageText = contentView.findViewById(IdRes.message);

        if (titleText != null) {
            titleText.setText(title != null ? title : "");
            // Hidden when null or empty, so an unset title takes no space.
            titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        if (messageText != null) {
            messageText.setText(message != null ? message : "");
            messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    private void applyIconStyle() {
        FrameLayout iconCircle = contentView.findViewById(IdRes.iconCircle);
        ImageView iconImage = contentView.findViewById(IdRes.icon);

        int accent;
        int background;
        int iconRes;

        switch (iconType) {
            case 1:
                iconRes = DrawableRes.iconAlert;
                accent = 0xFFB45309;
                background = 0xFFFFF4E5;
                break;
            case 2:
                iconRes = DrawableRes.iconInfo;
                accent = 0xFF047857;
                background = 0xFFE8F7F0;
                break;
            case 3:
                iconRes = DrawableRes.iconAlert;
                accent = 0xFFB91C1C;
                background = 0xFFFDECEC;
                break;
            default:
                iconRes = DrawableRes.iconInfo;
                accent = 0xFF4B5563;
                background = 0xFFF1F3F7;
                break;
        }

        if (iconCircle != null) {
            // A new oval drawable is made for each dialog, with the per-type background color
            // chosen above.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(background);
            iconCircle.setBackground(bg);
        }
        if (iconImage != null) {
            iconImage.setImageResource(iconRes);
            iconImage.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }
    }

    private void bindItems(final Dialog dialog) {
        // With no items, the list is left at its layout visibility and no rows are built.
        if (items == null || items.length == 0) return;

        LinearLayout layout = contentView.findViewById(IdRes.itemList);
        if (layout == null) return;

        layout.setVisibility(View.VISIBLE);

        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(46));
            // Every row except the first gets a 6 dp gap above it.
            if (i > 0) params.topMargin = dp(6);

            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(14), 0, dp(14), 0);
            item.setText(items[i]);
            item.setTextSize(14.5f);

            boolean selected = (i == selectedIndex);
            item.setBackgroundResource(selected
                    ? DrawableRes.itemSelected
                    : DrawableRes.item);
            item.setTextColor(selected ? 0xFFFFFFFF : 0xFF16181D);

            // Copied into a final local so each click lambda reports its own row's position.
            final int index = i;
            item.setOnClickListener(v -> {
                // Dismisses first and then reports, so the listener runs after the dialog is gone.
                dialog.dismiss();
                if (itemListener != null) itemListener.onIndexSelected(index);
            });
            layout.addView(item);
        }
    }

    private void bindButtons(final Dialog dialog) {
        TextView positive = contentView.findViewById(IdRes.positiveButton);
        TextView negative = contentView.findViewById(IdRes.negativeButton);
        TextView third = contentView.findViewById(IdRes.thirdButton);

        // With null positive text, the positive listener can still be reached through the input
        // field's editor action.
        if (positiveText == null) {
            positive.setVisibility(View.GONE);
        } else {
            positive.setVisibility(View.VISIBLE);
            positive.setText(positiveText);
            // Only type 3 changes this background; applyCustomColors may replace it afterwards.
            if (iconType == 3) positive.setBackgroundResource(DrawableRes.positiveButtonAlert);
            positive.setOnClickListener(v -> confirmInput(dialog));
        }

        if (negativeText == null) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setVisibility(View.VISIBLE);
            negative.setText(negativeText);
            // The negative and third buttons always report null, never the input text.
            negative.setOnClickListener(v -> {
                dialog.dismiss();
                if (negativeListener != null) negativeListener.onStringResult(null);
            });
        }

        if (thirdText != null) {
            third.setVisibility(View.VISIBLE);
            third.setText(thirdText);
            third.setOnClickListener(v -> {
                dialog.dismiss();
                if (thirdListener != null) thirdListener.onStringResult(null);
            });
        }
    }

    /**
     * This dark scheme runs last. It replaces the per-type circle and tint with one translucent
     * circle and one fixed tint, so icon types differ only in the icon image. It also overrides
     * any alert background on the positive button.
     */
    private void applyCustomColors() {
        View card = contentView.findViewById(IdRes.card);
        if (card != null) card.setBackgroundResource(DrawableRes.cardDark);

        TextView titleText = contentView.findViewById(IdRes.title);
        if (titleText != null) titleText.setTextColor(0xFFF3F5F8);

        TextView messageText = contentView.findViewById(IdRes.message);
        if (messageText != null) messageText.setTextColor(0xFFA9B0BB);

        FrameLayout circle = contentView.findViewById(IdRes.iconCircle);
        if (circle != null) {
            GradientDrawable circleBg = new GradientDrawable();
            circleBg.setShape(GradientDrawable.OVAL);
            circleBg.setColor(0x1FFFFFFF);
            circle.setBackground(circleBg);
        }

        ImageView icon = contentView.findViewById(IdRes.icon);
        if (icon != null) icon.setColorFilter(0xFFE9EDF2, PorterDuff.Mode.SRC_IN);

        TextView positive = contentView.findViewById(IdRes.positiveButton);
        if (positive != null) {
            positive.setBackgroundResource(DrawableRes.positiveButtonDark);
            positive.setTextColor(0xFF14171C);
        }

        TextView negative = contentView.findViewById(IdRes.negativeButton);
        if (negative != null) negative.setTextColor(0xFF98A0AC);

        TextView third = contentView.findViewById(IdRes.thirdButton);
        if (third != null) third.setTextColor(0xFF98A0AC);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(46) is 126.5 +
        // 0.5, truncated to 127.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface StringCallback {
        /**
         * Receives the trimmed input on the positive path, otherwise null.
         */
        void onStringResult(String result);
    }

    public interface IndexCallback {
        /**
         * Receives a position in the items array.
         */
        void onIndexSelected(int index);
    }
}
