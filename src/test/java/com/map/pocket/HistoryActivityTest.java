/*
 * Drives the saved-places history screen against real database rows. Three places of different
 * ages are stored before each test; then the screen is built and its list adapter is read back as
 * a label string. Tests tap rows, press the actions shown under a selected row, answer
 * confirmation dialogs and use the search box and options menu. Each time they check the resulting
 * order, toasts, clipboard or empty-state text. The eight-day-old row never appears, which shows
 * that entries past the default retention are pruned when the screen opens.
 */
package com.map.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.history.SavedPlace;
import app.history.SavedPlaceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import res.IdRes;

/** 历史记录页：排序、保留天数、过滤、行操作、清空。 */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Set anew for each test by open().
     */
    private HistoryActivity activity;
    private ListView list;

    /** Stores a place created ageDays ago. */
    static void place(String label, String lng, String lat, double ageDays) {
        // Opens its own connection and closes it after the single save, so the row is written
        // before the activity reads it.
        SQLiteDatabase db = new SavedPlaceDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("label", label);
        v.put("lng_wgs84", lng);
        v.put("lat_wgs84", lat);
        v.put("lng_custom", lng);
        v.put("lat_custom", lat);
        // created_at is in seconds. For example, ageDays 0.1 subtracts (long)(0.1 × 86400) = 8640
        // s, about 2.4 hours.
        v.put("created_at", System.currentTimeMillis() / 1000 - (long) (ageDays * 86400));
        SavedPlaceDatabase.save(db, v);
        db.close();
    }

    @Before
    public void open() {
        place("公司", "116.1", "39.1", 2);
        place("公园", "116.2", "39.2", 0.1);
        place("老地方", "116.3", "39.3", 8); // older than the default 7 days
        // Built after the rows exist, so the first load already sees them, including the one to be
        // pruned.
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        list = activity.findViewById(IdRes.history_list);
    }

    private String labels() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each label is followed by ';', so an empty list gives "" and two rows give "a;b;".
            sb.append(((SavedPlace) list.getAdapter().getItem(i)).label).append(';');
        }
        return sb.toString();
    }

    /** Taps row i unless its actions already show (the row stays selected), then the action. */
    private void rowAction(int i, int actionId) {
        // Runs pending main-looper work so getChildAt(i) reflects the current list.
        shadowOf(Looper.getMainLooper()).idle();
        // The tap only happens while the row's actions are hidden, so a row that is already
        // selected is not tapped again.
        if (list.getChildAt(i).findViewById(R.id.favorite_actions).getVisibility() != View.VISIBLE) {
            list.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fetched again after idling, because the list may have rebound its child views.
        View row = list.getChildAt(i);
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_actions).getVisibility());
        row.findViewById(actionId).performClick();
    }

    private static void dialogButton(int id) {
        // Acts on the most recent dialog, so each call must follow the action that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    @Test
    public void prunesOldThenListsFavoritesFirstThenNewestAndFilters() {
        // Newest first: 公园 (0.1 day) comes before 公司 (2 days). After row 1 is favorited, 公司 moves
        // ahead even though it is older.
        assertEquals("公园;公司;", labels());
        rowAction(1, R.id.favorite_toggle);
        assertEquals("公司;公园;", labels());
        assertEquals("已收藏，会排在列表最前面", ShadowToast.getTextOfLatestToast());

        SearchView search = activity.findViewById(IdRes.history_search);
        // The filter matches coordinates as well as labels: "39.2" finds only 公园 by its latitude.
        search.setQuery("39.2", false);
        assertEquals("公园;", labels());
        search.setQuery("公司", false);
        assertEquals("公司;", labels());
        search.setQuery("没有", false);
        TextView empty = activity.findViewById(IdRes.history_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(empty.getText().toString().startsWith("没有匹配的地点"));
    }

    @Test
    public void renameRefusesEmptyNameThenCopyAndDeleteAfterConfirm() {
        rowAction(0, R.id.favorite_rename);
        EditText input = ShadowDialog.getLatestDialog().findViewById(IdRes.input);
        // A single space counts as empty: the dialog refuses it and the list stays unchanged.
        input.setText(" ");
        dialogButton(IdRes.positiveButton);
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("公园;公司;", labels());
        rowAction(0, R.id.favorite_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(IdRes.input)).setText("家");
        dialogButton(IdRes.positiveButton);
        assertEquals("家;公司;", labels());

        // After the rename, row 0 is 家 and row 1 is 公司, whose coordinates 116.1/39.1 the clipboard
        // must carry.
        rowAction(1, R.id.favorite_copy);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lon:116.1 lat:39.1", cm.getPrimaryClip().getItemAt(0).getText().toString());

        rowAction(1, R.id.favorite_delete);
        // Cancelling the confirmation leaves both rows; only the positive button deletes.
        dialogButton(IdRes.negativeButton);
        assertEquals("家;公司;", labels());
        rowAction(1, R.id.favorite_delete);
        dialogButton(IdRes.positiveButton);
        assertEquals("家;", labels());
    }

    @Test
    public void clearAllFromMenuAfterConfirm() {
        // The menu item only opens a confirmation; nothing is cleared until the positive button is
        // pressed.
        shadowOf(activity).clickMenuItem(IdRes.action_clear_all);
        assertEquals("公园;公司;", labels());
        dialogButton(IdRes.positiveButton);
        assertEquals("", labels());
        TextView empty = activity.findViewById(IdRes.history_empty);
        assertEquals(activity.getString(R.string.history_empty), empty.getText().toString());
        // With no rows, the footer is hidden and the empty view shows the plain empty message
        // rather than the no-match text.
        assertEquals(View.GONE, activity.findViewById(IdRes.history_footer).getVisibility());
    }
}
