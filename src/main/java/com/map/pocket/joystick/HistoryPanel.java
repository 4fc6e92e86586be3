/*
 * Shows the saved places from a local SQLite table in a floating overlay panel, where the user can
 * filter them by a search query, mark or unmark favorites, rename, delete, copy coordinates, or
 * teleport to a place. The adapter holds the loaded rows and the current query. Row actions arrive
 * through itemListener and are routed to the handlers here. Each write opens a database, makes one
 * change, closes it and then calls reload, which reads every row again and refreshes the count
 * line and the empty state. Rename and delete share one inline edit panel, and its mode is kept in
 * pendingAction and selectedItem until confirm or cancel clears them.
 */
package com.map.pocket.joystick;

import app.geo.FavoriteAdapter;
import app.geo.NetworkUtils;

import app.logging.Logger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.history.SavedPlaceDatabase;
import app.history.SavedPlace;

class HistoryPanel {

    private final Context context;
    private final JoystickOverlay host;
    private final ViewGroup rootView;
    private final ListView listView;
    private final View emptyView;
    private final TextView emptyTitle;
    private final TextView emptyHint;
    private final TextView countText;
    private final EditText searchInput;
    private final View clearButton;
    private final FavoriteAdapter adapter;

    private View editPanel;
    private TextView editTitle;
    private TextView editHint;
    private EditText editInput;
    private TextView editConfirm;

    /**
     * Set to "rename" or "delete" by the two dialog methods and reset to null by hideEditPanel;
     * confirm treats any value other than "rename" as a delete.
     */
    private String pendingAction;
    /**
     * Row the open edit panel acts on; null while the panel is hidden, so a confirm with no
     * selection only closes the panel.
     */
    private SavedPlace selectedItem;

    /**
     * Created as a field initializer, so it already exists when the constructor passes it to the
     * adapter.
     */
    private final FavoriteAdapter.Listener itemListener = new FavoriteAdapter.Listener() {
        @Override
        public void onDelete(SavedPlace item) {
            showDeleteDialog(item);
        }

        @Override
        public void onCopy(SavedPlace item) {
            copyCoordinatesToClipboard(item);
        }

        @Override
        public void onFavorite(SavedPlace item) {
            toggleFavorite(item);
        }

        @Override
        public void onRename(SavedPlace item) {
            showRenameDialog(item);
        }

        @Override
        public void onItemClick(SavedPlace item) {
            goToLocation(item);
        }
    };

    /**
     * Order matters: views are looked up before the adapter and listeners use them,
     * bindEditListeners assigns the edit-panel fields the dialogs rely on, and reload runs last
     * because it writes to the count and empty views.
     */
    HistoryPanel(Context context, JoystickOverlay host) {
        this.context = context;
        this.host = host;
        rootView = (ViewGroup) View.inflate(context, LayoutRes.HISTORY_PANEL, null);
        // The root view takes its touch handling from the host, so the host decides how touches on
        // the panel background are treated.
        rootView.setOnTouchListener(host.createPanelTouchListener());

        listView = rootView.findViewById(IdRes.LIST_VIEW);
        emptyView = rootView.findViewById(IdRes.EMPTY_VIEW);
        emptyTitle = rootView.findViewById(IdRes.EMPTY_TITLE);
        emptyHint = rootView.findViewById(IdRes.EMPTY_HINT);
        countText = rootView.findViewById(IdRes.COUNT_TEXT);
        searchInput = rootView.findViewById(IdRes.SEARCH_INPUT);
        clearButton = rootView.findViewById(IdRes.CLEAR_BUTTON);

        // The two colour values and the row layout are passed straight to the adapter, which draws
        // each row.
        adapter = new FavoriteAdapter(
                context,
                LayoutRes.FAVORITE_ITEM,
                0xFFF5B942,
                0x33FFFFFF,
                itemListener
        );
        listView.setAdapter(adapter);

        bindSearchListeners();
        bindEditListeners();

        ImageButton closeBtn = rootView.findViewById(IdRes.CLOSE_BUTTON);
        // Closing clears the adapter selection, any open edit panel and the query before the host
        // resets and shows its own view.
        closeBtn.setOnClickListener(v -> resetSearch());

        reload();
    }

    View getView() {
        return rootView;
    }

    void updateLayout(WindowManager.LayoutParams params) {
        // Placement is handed to the host, which adds the root view as an overlay with the given
        // params.
        host.addOverlay(rootView, params);
    }

    // ── 列表刷新 ─────────────────────────────────────────

    private void reload() {
        // The finally block closes the database even if loading throws; the count and empty views
        // are refreshed only after the adapter has its new rows.
        SQLiteDatabase db = openDatabase();
        try {
            adapter.setItems(SavedPlaceDatabase.loadAll(db));
        } finally {
            closeQuietly(db);
        }
        updateCountText();
        refreshEmptyState();
    }

    private void refreshEmptyState() {
        // Uses the adapter's visible count, the same number the count line reports as matches, so
        // a query with no hits switches to the no-match text even while saved rows exist.
        boolean empty = adapter.getCount() == 0;
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (!empty) return;

        if (hasSearchText()) {
            emptyTitle.setText("没有匹配的历史地点");
            emptyHint.setText("名字和坐标都能搜，试试地点名或坐标里的数字");
        } else {
            emptyTitle.setText("还没有历史地点");
            emptyHint.setText("在地图上长按选点，点「存到历史」就会出现在这里");
        }
    }

    /**
     * Worked example: with 12 saved rows and 3 favorites and no query the line reads "共 12 条 · 收藏
     * 3"; if a query matches 2 rows it reads "找到 2 条". With no saved rows the line is blank
     * whatever the query.
     */
    private void updateCountText() {
        int total = adapter.totalCount();
        if (total == 0) {
            countText.setText("");
            return;
        }
        int favs = adapter.countFavorites();
        if (hasSearchText()) {
            countText.setText("找到 " + adapter.getCount() + " 条");
        } else if (favs > 0) {
            countText.setText("共 " + total + " 条 · 收藏 " + favs);
        } else {
            countText.setText("共 " + total + " 条");
        }
    }

    private boolean hasSearchText() {
        // Trimmed, so a query made only of spaces counts as no search for the count and
        // empty-state texts, while the clear button, which checks the untrimmed text, still
        // appears.
        return !TextUtils.isEmpty(searchInput.getText().toString().trim());
    }

    // ── 搜索 ─────────────────────────────────────────────

    private void bindSearchListeners() {
        // The panel is made focusable before requestFocus, and the keyboard is shown in a post 120
        // ms later, after the focus request has been handled.
        View.OnClickListener showKeyboard = v -> {
            host.setPanelFocusable(rootView, true);
            searchInput.requestFocus();
            searchInput.postDelayed(() -> setKeyboardVisible(true), 120L);
        };
        searchInput.setOnClickListener(showKeyboard);
        // Losing focus makes the panel non-focusable again, so the host gives up input focus once
        // typing ends.
        searchInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                host.setPanelFocusable(rootView, false);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Filters on every edit, including the setText("") calls made by the clear button and
            // resetSearch, so clearing the query restores the full list.
            @Override public void afterTextChanged(Editable s) {
                applyFilter(s.toString());
            }
        });

        // Emptying the text fires the watcher, which hides this button and refilters; the focus
        // and keyboard are then released by hand.
        clearButton.setOnClickListener(v -> {
            searchInput.setText("");
            searchInput.clearFocus();
            setKeyboardVisible(false);
            host.setPanelFocusable(rootView, false);
        });
    }

    private void applyFilter(String text) {
        adapter.setQuery(text);
        clearButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        updateCountText();
        refreshEmptyState();
    }

    // ── 编辑面板 ─────────────────────────────────────────

    private void bindEditListeners() {
        editPanel = rootView.findViewById(IdRes.EDIT_PANEL);
        editTitle = rootView.findViewById(IdRes.EDIT_TITLE);
        editHint = rootView.findViewById(IdRes.EDIT_HINT);
        editInput = rootView.findViewById(IdRes.EDIT_INPUT);
        editConfirm = rootView.findViewById(IdRes.EDIT_CONFIRM);

        rootView.findViewById(IdRes.EDIT_CANCEL).setOnClickListener(v -> hideEditPanel());
        // A blank rename keeps the panel open with a message; a valid rename or a delete writes to
        // the database and then closes the panel.
        editConfirm.setOnClickListener(v -> {
            if (selectedItem == null) {
                hideEditPanel();
                return;
            }
            if ("rename".equals(pendingAction)) {
                String name = editInput.getText().toString().trim();
                if (name.isEmpty()) {
                    NetworkUtils.showMessage(context, "名字不能为空");
                    return;
                }
                renamePlace(selectedItem.id, name);
            } else {
                deleteEntry(selectedItem.id);
            }
            hideEditPanel();
        });
    }

    /**
     * The delete mode hides the text input and the keyboard and keeps the panel non-focusable,
     * because nothing needs to be typed.
     */
    private void showDeleteDialog(SavedPlace item) {
        selectedItem = item;
        pendingAction = "delete";
        editTitle.setText("删除这个历史地点？");
        editHint.setVisibility(View.VISIBLE);
        editHint.setText(item.label + "\n" + item.getCompactCoordinates() + "\n\n删掉之后找不回来。");
        editInput.setVisibility(View.GONE);
        editConfirm.setText("删除");
        editConfirm.setBackgroundResource(DrawableRes.DELETE_BUTTON);
        setKeyboardVisible(false);
        editPanel.setVisibility(View.VISIBLE);
        host.setPanelFocusable(rootView, false);
    }

    private void showRenameDialog(SavedPlace item) {
        selectedItem = item;
        pendingAction = "rename";
        editTitle.setText("重命名");
        editHint.setVisibility(View.VISIBLE);
        editHint.setText("改的是列表里显示的名字，坐标不受影响");
        editInput.setVisibility(View.VISIBLE);
        editInput.setText(item.label);
        // Puts the cursor after the current name; a null label gives position 0.
        editInput.setSelection(item.label == null ? 0 : item.label.length());
        editConfirm.setText("保存");
        editConfirm.setBackgroundResource(DrawableRes.SAVE_BUTTON);
        editPanel.setVisibility(View.VISIBLE);
        host.setPanelFocusable(rootView, true);
        editInput.requestFocus();
        // The keyboard request is posted 150 ms after focus, the same post-then-show order the
        // search field uses.
        editInput.postDelayed(() -> setKeyboardVisible(true), 150L);
    }

    /**
     * Clears the selection and the mode, so a later confirm with no dialog open does nothing but
     * close.
     */
    private void hideEditPanel() {
        if (editPanel != null) editPanel.setVisibility(View.GONE);
        setKeyboardVisible(false);
        host.setPanelFocusable(rootView, false);
        selectedItem = null;
        pendingAction = null;
    }

    /**
     * Refiltering happens through the text watcher when the query is emptied here.
     */
    private void resetSearch() {
        adapter.clearSelection();
        hideEditPanel();
        searchInput.setText("");
        searchInput.clearFocus();
        host.resetAndShow();
    }

    // ── 数据操作 ─────────────────────────────────────────

    private void goToLocation(SavedPlace item) {
        try {
            // Coordinates are stored as strings. A null or non-numeric value throws, as does a
            // failing dispatchTeleport, and either one shows the failure message.
            double lng = Double.parseDouble(item.lngWgs84);
            double lat = Double.parseDouble(item.latWgs84);
            host.dispatchTeleport(lng, lat);
            NetworkUtils.showMessage(context, context.getString(StringRes.MSG_NAVIGATED));
        } catch (Exception e) {
            NetworkUtils.showMessage(context, context.getString(StringRes.MSG_NAVIGATE_FAILED));
        }
    }

    /**
     * Copies the stored coordinate strings unchanged as "lon:<lng> lat:<lat>". If the clipboard
     * service is null nothing is copied and no message appears.
     */
    private void copyCoordinatesToClipboard(SavedPlace item) {
        try {
            ClipboardManager cm = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText(
                        "Label", "lon:" + item.lngWgs84 + " lat:" + item.latWgs84);
                cm.setPrimaryClip(clip);
                NetworkUtils.showMessage(context, context.getString(StringRes.MSG_COPIED));
            }
        } catch (Exception ignored) {
            NetworkUtils.showMessage(context, "复制失败");
        }
    }

    /**
     * reload runs after the database is closed, so the list and the counts show the removal.
     */
    private void deleteEntry(int id) {
        SQLiteDatabase db = openDatabase();
        try {
            SavedPlaceDatabase.deleteById(db, id);
        } finally {
            closeQuietly(db);
        }
        reload();
        NetworkUtils.showMessage(context, context.getString(StringRes.MSG_REMOVED));
    }

    private void renamePlace(int id, String newLabel) {
        SQLiteDatabase db = openDatabase();
        try {
            // updateLabel takes the id as a string, so the int id is converted here.
            SavedPlaceDatabase.updateLabel(db, Integer.toString(id), newLabel);
        } finally {
            closeQuietly(db);
        }
        reload();
        NetworkUtils.showMessage(context, "已重命名");
    }

    private void toggleFavorite(SavedPlace item) {
        // The new state is the inverse of the flag on the in-memory row; reload then replaces
        // every row with fresh data.
        boolean newState = !item.favorite;
        SQLiteDatabase db = openDatabase();
        try {
            SavedPlaceDatabase.setFavorite(db, item.id, newState);
        } finally {
            closeQuietly(db);
        }
        reload();
        NetworkUtils.showMessage(context, newState
                ? "已收藏，会排在列表最前面"
                : "已取消收藏");
    }

    // ── 小工具 ───────────────────────────────────────────

    private void setKeyboardVisible(boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;
            if (show) {
                // Shows the keyboard for the edit input when it has focus, otherwise for the
                // search field. Hiding uses the search field's window token, which also covers the
                // edit input because both sit in rootView.
                imm.showSoftInput(editInput.hasFocus() ? editInput : searchInput, InputMethodManager.SHOW_IMPLICIT);
            } else if (searchInput.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds a new helper on each call and returns a writable database, or null after logging if
     * opening throws; closeQuietly accepts null.
     */
    private SQLiteDatabase openDatabase() {
        try {
            return new SavedPlaceDatabase(context.getApplicationContext()).getWritableDatabase();
        } catch (Exception e) {
            Logger.error("HIS_PANEL: open db failed");
            return null;
        }
    }

    /**
     * Closes only an open, non-null database and ignores any exception from closing.
     */
    private static void closeQuietly(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen()) db.close();
        } catch (Exception ignored) {}
    }
}
