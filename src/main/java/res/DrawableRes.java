/*
 * Re-exports drawable resource ids from R.drawable under the same names, so code can refer to them
 * through this class instead of R. Each constant simply copies the matching R field.
 */
package res;

import com.map.pocket.R;

/** 图片资源（R.drawable）的代码名。 */
public abstract class DrawableRes {
    /**
     * Eight arrow drawables whose names carry angles in 45-degree steps, listed in string order
     * rather than by angle.
     */
    public static final int arrow0 = R.drawable.arrow0;
    public static final int arrow135 = R.drawable.arrow135;
    public static final int arrow180 = R.drawable.arrow180;
    public static final int arrow225 = R.drawable.arrow225;
    public static final int arrow270 = R.drawable.arrow270;
    public static final int arrow315 = R.drawable.arrow315;
    public static final int arrow45 = R.drawable.arrow45;
    public static final int arrow90 = R.drawable.arrow90;
    /**
     * Background drawables for cards, buttons and the hint bar are mixed in with the other names
     * in alphabetical order.
     */
    public static final int bg_checklist_card = R.drawable.bg_checklist_card;
    public static final int bg_intro_card = R.drawable.bg_intro_card;
    public static final int bg_status_button = R.drawable.bg_status_button;
    public static final int buttonPrimary = R.drawable.buttonPrimary;
    public static final int cardBackground = R.drawable.cardBackground;
    public static final int cardDark = R.drawable.cardDark;
    public static final int DELETE_BUTTON = R.drawable.DELETE_BUTTON;
    /**
     * Three dot states: on, off and unknown.
     */
    public static final int dot_off = R.drawable.dot_off;
    public static final int dot_on = R.drawable.dot_on;
    public static final int dot_unknown = R.drawable.dot_unknown;
    public static final int heroBackground = R.drawable.heroBackground;
    public static final int iconAlert = R.drawable.iconAlert;
    public static final int iconInfo = R.drawable.iconInfo;
    public static final int item = R.drawable.item;
    public static final int itemSelected = R.drawable.itemSelected;
    /**
     * A paired closed and open lock image.
     */
    public static final int lockClosed = R.drawable.lockClosed;
    public static final int lockOpen = R.drawable.lockOpen;
    public static final int MARKER_ICON = R.drawable.MARKER_ICON;
    /**
     * Two positive-button backgrounds, one named for alerts and one for dark styling.
     */
    public static final int positiveButtonAlert = R.drawable.positiveButtonAlert;
    public static final int positiveButtonDark = R.drawable.positiveButtonDark;
    public static final int SAVE_BUTTON = R.drawable.SAVE_BUTTON;
    public static final int ui_hint_bar_background = R.drawable.ui_hint_bar_background;
    public static final int ui_info_icon = R.drawable.ui_info_icon;
    public static final int ui_warning_icon = R.drawable.ui_warning_icon;
}
