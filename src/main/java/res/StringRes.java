/*
 * Re-exports string resource ids from R.string under the same names, so code can refer to them
 * through this class.
 */
package res;

import com.map.pocket.R;

/** 文字资源（R.string）的代码名。 */
public abstract class StringRes {
    public static final int copied = R.string.copied;
    /**
     * Default speeds for walking, running and cycling, plus the default history size, are stored
     * as string resources, so numeric use must parse them.
     */
    public static final int default_bike_speed = R.string.default_bike_speed;
    public static final int default_pos_history = R.string.default_pos_history;
    public static final int default_run_speed = R.string.default_run_speed;
    public static final int default_walk_speed = R.string.default_walk_speed;
    public static final int deleted = R.string.deleted;
    public static final int history_empty = R.string.history_empty;
    /**
     * Message ids with the MSG_ prefix sit alongside lower-case ids of similar meaning, kept
     * exactly as named in R.string.
     */
    public static final int MSG_COPIED = R.string.MSG_COPIED;
    public static final int MSG_NAVIGATE_FAILED = R.string.MSG_NAVIGATE_FAILED;
    public static final int MSG_NAVIGATED = R.string.MSG_NAVIGATED;
    public static final int MSG_NO_AMAP_KEY = R.string.MSG_NO_AMAP_KEY;
    public static final int MSG_NO_RESULTS = R.string.MSG_NO_RESULTS;
    public static final int MSG_PICK_POINT_FIRST = R.string.MSG_PICK_POINT_FIRST;
    public static final int MSG_REMOVED = R.string.MSG_REMOVED;
    public static final int MSG_SEARCH_FAILED = R.string.MSG_SEARCH_FAILED;
    public static final int searchEmptyQuery = R.string.searchEmptyQuery;
    public static final int searchNoResults = R.string.searchNoResults;
    public static final int searchRequestFailed = R.string.searchRequestFailed;
}
