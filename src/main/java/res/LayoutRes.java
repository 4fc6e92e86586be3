/*
 * Re-exports layout resource ids from R.layout under the same names, so code can refer to them
 * through this class.
 */
package res;

import com.map.pocket.R;

/** 布局资源（R.layout）的代码名。 */
public abstract class LayoutRes {
    /**
     * Names mix snake case, camel case and upper case exactly as they appear in R.layout.
     */
    public static final int activity_history = R.layout.activity_history;
    public static final int activity_self_check = R.layout.activity_self_check;
    public static final int activityTutorial = R.layout.activityTutorial;
    public static final int buttonView = R.layout.buttonView;
    public static final int dialog = R.layout.dialog;
    public static final int FAVORITE_ITEM = R.layout.FAVORITE_ITEM;
    public static final int HISTORY_PANEL = R.layout.HISTORY_PANEL;
    public static final int historyItem = R.layout.historyItem;
    public static final int item_history = R.layout.item_history;
    public static final int poiItem = R.layout.poiItem;
    public static final int SEARCH_MAP_PANEL = R.layout.SEARCH_MAP_PANEL;
    public static final int SEARCH_RESULT_ITEM = R.layout.SEARCH_RESULT_ITEM;
    /**
     * Two joystick widget layouts, one for the ball and one for the card.
     */
    public static final int widget_joystick_ball = R.layout.widget_joystick_ball;
    public static final int widget_joystick_card = R.layout.widget_joystick_card;
}
