/*
 * Re-exports five colour resource ids from R.color as constants with the same names.
 */
package res;

import com.map.pocket.R;

/** 颜色资源（R.color）的代码名。 */
public abstract class ColorRes {
    public static final int buttonActive = R.color.buttonActive;
    public static final int buttonIdle = R.color.buttonIdle;
    public static final int ICON_TINT = R.color.ICON_TINT;
    public static final int rockerThumb = R.color.rockerThumb;
    public static final int status_bar = R.color.status_bar;
}
