/*
 * Lists the places saved in a PlaceStore, lets the user filter them with a search box, and handles
 * the favorite, copy, rename and delete actions on each row plus a clear-all menu item. On
 * creation, old places are pruned using the stored setting, and the list is then loaded into a
 * FavoriteAdapter. Each change goes straight to the store and is followed by loadPlaces, which
 * reloads the list into the adapter and recomputes what the list, empty view and footer show. The
 * store stays open for the life of the activity and is closed in onDestroy.
 */
package com.map.pocket;

import app.geo.DialogBuilder;
import app.geo.FavoriteAdapter;
import app.geo.NetworkUtils;
import app.history.SavedPlace;
import app.place.PlaceStore;
import app.prefs.Prefs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; every read and write on this screen goes through
     * it.
     */
    private PlaceStore history;
    private ListView listView;
    private TextView emptyView;
    private LinearLayout listFooter;
    private SearchView searchView;
    private FavoriteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(ColorRes.status_bar, getTheme()));
        setContentView(LayoutRes.activity_history);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The store must exist before loadSavedSetting prunes it. The views must be found before
        // setupAdapter and setupSearch use them. loadPlaces comes last because it needs the
        // adapter and the views that updateEmptyView toggles.
        history = new PlaceStore(this);
        loadSavedSetting();
        listView = findViewById(IdRes.history_list);
        emptyView = findViewById(IdRes.history_empty);
        listFooter = findViewById(IdRes.history_footer);
        searchView = findViewById(IdRes.history_search);
        setupAdapter();
        setupSearch();
        loadPlaces();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate just finishes the activity, while clear-all first asks
        // for confirmation.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == IdRes.action_clear_all) {
            confirmClearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        history.close();
        super.onDestroy();
    }

    /**
     * Reads the retention value as text from preferences and falls back to the string resource
     * when the key is absent. An unparsable value such as "abc" keeps the default 7.0, while "30"
     * passes 30.0 to prunePlaces. Pruning happens once per onCreate, before the first load.
     */
    private void loadSavedSetting() {
        double posHistory = 7.0;
        try {
            posHistory = Double.parseDouble(Prefs.get(this).getString("setting_pos_history", getString(StringRes.default_pos_history)));
        } catch (NumberFormatException ignored) {
        }
        history.prunePlaces(posHistory);
    }

    private void loadPlaces() {
        List<SavedPlace> places = history.listPlaces();
        adapter.setItems(places);
        updateEmptyView();
    }

    private void setupAdapter() {
        // Turns selection mode on; PlaceActionListener receives every row action.
        adapter = new FavoriteAdapter(this, LayoutRes.item_history, 0xfff5b942, 0x33000000, new PlaceActionListener());
        adapter.setSelectionMode(true);
        listView.setAdapter(adapter);
    }

    private void setupSearch() {
        // A layout without the search view skips search setup, and updateEmptyView also tolerates
        // a null searchView.
        if (searchView == null) return;
        // 避免搜索框自动获得焦点
        searchView.onActionViewExpanded();
        searchView.setSubmitButtonEnabled(false);
        searchView.setFocusable(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    // Each change refilters the adapter and then refreshes the empty state,
                    // because the filtered result may now be empty.
                    adapter.setQuery(newText);
                    updateEmptyView();
                }
                return false;
            }
        });
    }

    /**
     * getCount drives the choice between the list and the empty text, while the footer depends
     * only on totalCount, so the two are shown or hidden independently. A query of only spaces
     * trims to empty and gets the plain empty message instead of the no-match hint.
     */
    private void updateEmptyView() {
        int count = adapter.getCount();
        boolean empty = count == 0;
        boolean hasQuery = searchView != null
                && !TextUtils.isEmpty(searchView.getQuery().toString().trim());
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (listFooter != null) {
            listFooter.setVisibility(adapter.totalCount() == 0 ? View.GONE : View.VISIBLE);
        }
        if (empty) {
            emptyView.setText(hasQuery ? "没有匹配的地点\n名字和坐标都能搜" : getString(StringRes.history_empty));
        }
    }

    private void showDeleteDialog(SavedPlace place) {
        DialogBuilder.create(this)
                .setIconType(3)
                .setTitle("删除这个地点？")
                .setMessage(place.label + "\n" + place.getCompactCoordinates() + "\n\n删掉之后就找不回来了。")
                .setPositiveButton("删除", dialog -> {
                    // The deletion happens by id only after the positive button is pressed, and
                    // the list is then reloaded from the store.
                    history.deletePlace(place.id);
                    NetworkUtils.showMessage(HistoryActivity.this, getString(StringRes.deleted));
                    loadPlaces();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showRenameDialog(SavedPlace place) {
        DialogBuilder.create(this)
                .setIconType(0)
                .setTitle("改个名字")
                .setMessage("名字只是给自己认路用的标记，改它不影响坐标。")
                .setInputText(place.label)
                .setInputHint("例如：公司、常去的公园")
                .setPositiveButton("保存", input -> {
                    // An empty name is rejected with a message and nothing is saved. A name of
                    // only spaces is not empty by this test and is saved as typed.
                    if (TextUtils.isEmpty(input)) {
                        NetworkUtils.showMessage(HistoryActivity.this, "名字不能为空");
                        return;
                    }
                    history.renamePlace(place.id, input);
                    loadPlaces();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmClearAll() {
        DialogBuilder.create(this)
                .setIconType(3)
                .setTitle("清空全部历史记录？")
                .setMessage("所有保存过的地点都会删除，无法恢复。只有几处想留的话，先把坐标复制出来。")
                .setPositiveButton("全部删除", dialog -> {
                    // Reloads from the store right after clearing so the list and empty view match
                    // what remains.
                    history.clearPlaces();
                    NetworkUtils.showMessage(HistoryActivity.this, getString(StringRes.deleted));
                    loadPlaces();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private class PlaceActionListener implements FavoriteAdapter.Listener {

        @Override
        public void onItemClick(SavedPlace item) {
        }

        @Override
        public void onFavorite(SavedPlace item) {
            // The new flag is the inverse of the row's current one and is written by id; reloading
            // afterwards lets the list show the new flag and ordering.
            boolean next = !item.favorite;
            history.setFavorite(item.id, next);
            loadPlaces();
            NetworkUtils.showMessage(HistoryActivity.this, next ? "已收藏，会排在列表最前面" : "已取消收藏");
        }

        @Override
        public void onDelete(SavedPlace item) {
            showDeleteDialog(item);
        }

        @Override
        public void onCopy(SavedPlace item) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Longitude goes first, for example "lon:116.4 lat:39.9". A null clipboard
                    // service leaves the clipboard untouched and shows no message, while any
                    // exception shows the failure message.
                    ClipData clip = ClipData.newPlainText("Label", "lon:" + item.lngWgs84 + " lat:" + item.latWgs84);
                    clipboard.setPrimaryClip(clip);
                    NetworkUtils.showMessage(HistoryActivity.this, getString(StringRes.copied));
                }
            } catch (Exception e) {
                NetworkUtils.showMessage(HistoryActivity.this, "复制失败");
            }
        }

        @Override
        public void onRename(SavedPlace item) {
            showRenameDialog(item);
        }
    }
}
