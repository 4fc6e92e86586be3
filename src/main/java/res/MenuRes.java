/*
 * Exposes the single history menu id from R.menu.
 */
package res;

import com.map.pocket.R;

/** 菜单资源（R.menu）的代码名。 */
public abstract class MenuRes {
    public static final int menu_history = R.menu.menu_history;
}
