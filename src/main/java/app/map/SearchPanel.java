/*
 * Drives the search panel: bind() looks up the views and attaches listeners, and it must run first
 * because showPoiResults and refreshHistory use poiList, resultContainer and historyList without
 * null checks. A confirmed query goes through search(), which records it as a keyword, picks a key
 * and calls runRemoteSearch. That request returns to SearchCallback on a background thread, and
 * SearchCallback reaches back through the static bridges to post showPoiResults to the UI thread.
 * Tapping a result or a kind-1 history row passes its place to the host, stores it in PlaceStore
 * and closes the panel, while a kind-0 history row runs its keyword as a new search.
 */
package app.map;

import app.geo.DialogBuilder;
import app.geo.GeocodeParser;
import app.geo.PoiParser;
import app.place.PlaceStore;

import app.logging.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

// Place search panel: takes a query, lists the remote results and keeps a
// search history that can be reopened or deleted.
public class SearchPanel {

    public interface SearchHost {
        // What the panel needs from the screen that hosts it.
        Activity getActivity();
        SharedPreferences getPrefs();
        OkHttpClient getClient();
        void toast(String text);
        /**
         * Called from the positive button of the dialog built in showKeyPrompt.
         */
        void openKeySettings();
        /**
         * Longitude and latitude arrive as the text shown in the tapped row, not as parsed
         * numbers.
         */
        void rememberPlace(String place, String address, String lng, String lat);
    }

    private final SearchHost host;
    /**
     * Holds the search history that refreshHistory lists and that search, onPoiClick and
     * onHistoryClick write to.
     */
    private final PlaceStore placeStore;

    /**
     * These fields are set only by bind() and stay null if the layout lacks the id, which is why
     * most callers check them first.
     */
    private View panelView;
    private EditText inputEdit;
    private LinearLayout resultContainer;
    private ListView poiList;
    private LinearLayout historyContainer;
    private ListView historyList;

    public SearchPanel(SearchHost host, PlaceStore placeStore) {
        this.host = host;
        this.placeStore = placeStore;
    }

    /**
     * These package-level static bridges let SearchCallback, which lives outside this instance,
     * reach the private host, runRemoteSearch and showPoiResults.
     */
    static SearchHost getHost(SearchPanel panel) {
        return panel.host;
    }

    static void runRemoteSearch(SearchPanel panel, String query, String key, String fallbackKey) {
        panel.runRemoteSearch(query, key, fallbackKey);
    }

    static void showPois(SearchPanel panel, List<GeocodeParser.Address> points) {
        panel.showPoiResults(points);
    }

    // Finds the panel's views and wires up its listeners.
    public void bind() {
        Activity act = host.getActivity();
        panelView = act.findViewById(IdRes.searchPanel);
        resultContainer = act.findViewById(IdRes.resultContainer);
        poiList = act.findViewById(IdRes.poiList);
        historyContainer = act.findViewById(IdRes.historyContainer);
        historyList = act.findViewById(IdRes.historyList);
        inputEdit = act.findViewById(IdRes.searchInput);

        View opener = act.findViewById(IdRes.searchOpenButton);
        if (opener != null) opener.setOnClickListener(v -> showPanel());
        View closer = act.findViewById(IdRes.searchCloseButton);
        if (closer != null) closer.setOnClickListener(v -> hidePanel());

        if (inputEdit != null) {
            // A search or done IME action, or a hardware Enter on key-down, triggers the search,
            // and returning true consumes it. An Enter key-up returns false and so cannot search a
            // second time.
            inputEdit.setOnEditorActionListener((v, actionId, event) -> {
                boolean enter = actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN);
                if (enter) {
                    search(inputEdit.getText().toString());
                    return true;
                }
                return false;
            });
        }
        poiList.setOnItemClickListener((p, iv, pos, id) -> onPoiClick(iv));
        historyList.setOnItemClickListener((p, iv, pos, id) -> onHistoryClick(iv));
        // Returning true consumes the long press, so the row's normal click, which would reopen
        // the entry, is not also delivered.
        historyList.setOnItemLongClickListener((p, iv, pos, id) -> {
            confirmDeleteHistory(iv);
            return true;
        });
    }

    public void showPanel() {
        if (panelView == null) return;
        panelView.setVisibility(View.VISIBLE);
        // Results of an earlier search are hidden; the history is shown instead.
        if (resultContainer != null) resultContainer.setVisibility(View.INVISIBLE);
        // When the store has no keywords, refreshHistory hides the history container rather than
        // showing an empty list.
        refreshHistory();
        if (inputEdit != null) {
            inputEdit.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) host.getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(inputEdit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    // Closes the panel, clears the field, hides the keyboard and both result lists.
    public void hidePanel() {
        if (panelView != null) panelView.setVisibility(View.GONE);
        if (inputEdit != null) {
            inputEdit.setText("");
            inputEdit.clearFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) host.getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is null once the field is detached, and the check skips the hide
            // call in that case.
            if (imm != null && inputEdit.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            }
        }
        if (resultContainer != null) resultContainer.setVisibility(View.INVISIBLE);
        if (historyContainer != null) historyContainer.setVisibility(View.INVISIBLE);
    }

    // Long-press a single history row → confirm → drop that one keyword.
    private void confirmDeleteHistory(View view) {
        // The keyword comes from the row's visible text, and deleteKeyword matches on that text,
        // so every history row with the same keyword is removed, whatever its kind.
        final String keyword = textOf(view, IdRes.historyKeyword);
        DialogBuilder.create(host.getActivity())
                .setIconType(3)
                .setTitle("删除这条搜索记录？")
                .setMessage("「" + keyword + "」会从搜索历史里移除。只删记录，已保存的地点不受影响。")
                .setPositiveButton("删除", dialog -> {
                    placeStore.deleteKeyword(keyword);
                    refreshHistory();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void refreshHistory() {
        List<Map<String, String>> rows = placeStore.listKeywords();
        if (rows.isEmpty()) {
            if (historyContainer != null) historyContainer.setVisibility(View.INVISIBLE);
            return;
        }
        // The from-keys must match the map keys built in PlaceStore.listKeywords. Kind and
        // coordinates are bound into row views so that onHistoryClick can read them back through
        // textOf.
        SimpleAdapter adapter = new SimpleAdapter(
                host.getActivity(), rows, LayoutRes.historyItem,
                new String[]{"keyword", "description", "created_at", "kind", "lng_custom", "lat_custom"},
                new int[]{IdRes.historyKeyword, IdRes.historyDescription, IdRes.historyCreatedAt,
                        IdRes.historyKind, IdRes.historyLng, IdRes.historyLat});
        historyList.setAdapter(adapter);
        if (historyContainer != null) historyContainer.setVisibility(View.VISIBLE);
    }

    private void search(String input) {
        // A null input becomes empty and the rest is trimmed, so "  cafe " searches "cafe", while
        // blank input only shows a toast and records nothing.
        String query = input == null ? "" : input.trim();
        if (query.isEmpty()) {
            host.toast(host.getActivity().getString(StringRes.searchEmptyQuery));
            return;
        }
        // The keyword is stored before the key check, so it enters the history even when the key
        // prompt is shown instead of a search.
        placeStore.addKeyword(query);
        if (inputEdit != null) inputEdit.setText(query);

        // The user's key from settings, else the built-in one.
        String key = host.getPrefs().getString("setting_amap_key", "").trim();
        // If the saved key is empty, key becomes the default, the fallback below then equals key,
        // and SearchCallback will not retry. If the default is also empty, the user is asked for a
        // key.
        if (key.isEmpty()) key = PoiParser.DEFAULT_KEY.trim();
        if (key.isEmpty()) {
            showKeyPrompt();
            return;
        }

        // The built-in key is passed along for a retry if the server rejects the key.
        runRemoteSearch(query, key, PoiParser.DEFAULT_KEY.trim());
    }

    /**
     * The GET URL combines the configured search address, the key and the query, and the call is
     * enqueued to run off the UI thread. Any exception while building the request shows a failure
     * toast and sends no request.
     */
    private void runRemoteSearch(final String query, final String key, final String fallbackKey) {
        try {
            Request req = new Request.Builder()
                    .url(PoiParser.buildSearchUrl(host.getPrefs().getString("setting_search_address", "").trim(), key, query))
                    .get().build();
            // The order of the constructor arguments (fallbackKey before key) differs from this
            // method's parameters.
            host.getClient().newCall(req).enqueue(new SearchCallback(this, fallbackKey, key, query));
        } catch (Exception e) {
            host.toast(host.getActivity().getString(StringRes.searchRequestFailed));
        }
    }

    private void showPoiResults(List<GeocodeParser.Address> points) {
        // PoiParser.lastError is static state left by the latest parse, so the reason shown
        // belongs to the most recent response. A null or empty reason falls back to the generic
        // no-results text.
        if (points == null || points.isEmpty()) {
            // Surface what actually went wrong rather than a bare empty state.
            String reason = PoiParser.lastError;
            host.toast(TextUtils.isEmpty(reason)
                    ? host.getActivity().getString(StringRes.searchNoResults)
                    : "搜索失败：" + reason);
            return;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        // Each point becomes a map keyed like the adapter's from-array. Coordinates are turned
        // into text, so 116.397 becomes "116.397", which onPoiClick parses back.
        for (int i = 0; i < points.size(); i++) {
            GeocodeParser.Address row = points.get(i);
            Map<String, String> map = new HashMap<>();
            map.put("POI_NAME", row.name);
            map.put("POI_ADDRESS", row.address);
            map.put("POI_LONGITUDE", String.valueOf(row.lng));
            map.put("POI_LATITUDE", String.valueOf(row.lat));
            rows.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(
                host.getActivity(), rows, LayoutRes.poiItem,
                new String[]{"POI_NAME", "POI_ADDRESS", "POI_LONGITUDE", "POI_LATITUDE"},
                new int[]{IdRes.poiName, IdRes.poiAddress, IdRes.poiLongitude, IdRes.poiLatitude});

        poiList.setAdapter(adapter);
        // The results container is made visible only here, after a non-empty list is bound.
        resultContainer.setVisibility(View.VISIBLE);
    }

    private void onHistoryClick(View row) {
        String keyword = textOf(row, IdRes.historyKeyword);
        String kind = textOf(row, IdRes.historyKind);
        // Kind is the text "1" or "0" from PlaceStore.listKeywords. Kind 1 holds a picked place
        // with coordinates, which is reopened and recorded again as a new custom entry.
        if ("1".equals(kind)) {
            String lng = textOf(row, IdRes.historyLng);
            String lat = textOf(row, IdRes.historyLat);
            host.rememberPlace(keyword, textOf(row, IdRes.historyDescription), lng, lat);
            placeStore.addCustomSearch(keyword, textOf(row, IdRes.historyDescription), lng, lat);
            hidePanel();
            return;
        }
        if ("0".equals(kind)) {
            // Rerunning a plain keyword also calls addKeyword again through search.
            search(keyword);
            return;
        }
        Logger.log("SEARCH: unexpected history kind");
    }

    private void onPoiClick(View row) {
        try {
            // A NaN, out-of-range or unparsable coordinate is rejected.
            String lngText = textOf(row, IdRes.poiLongitude);
            String latText = textOf(row, IdRes.poiLatitude);
            // Empty or malformed text throws NumberFormatException, which the catch below turns
            // into a toast. "181" parses but fails the range check, and so does "Infinity".
            double lng = Double.parseDouble(lngText);
            double lat = Double.parseDouble(latText);
            if (Double.isNaN(lng) || Double.isNaN(lat)
                    || Math.abs(lng) > 180.0 || Math.abs(lat) > 90.0) {
                host.toast("这个地点坐标无效，换一个试试");
                return;
            }
            String title = textOf(row, IdRes.poiName);
            String address = textOf(row, IdRes.poiAddress);

            // The original text is passed on rather than the parsed doubles, so the stored
            // coordinates keep exactly what the row showed.
            host.rememberPlace(title, address, lngText, latText);
            placeStore.addCustomSearch(title, address, lngText, latText);
            hidePanel();
        } catch (Exception e) {
            Logger.log("SEARCH: open result failed");
            host.toast("这个地点打不开，换一个试试");
        }
    }

    private void showKeyPrompt() {
        DialogBuilder.create(host.getActivity())
                .setIconType(1)
                .setTitle("搜索需要高德 Key")
                .setMessage("搜索现在走高德的服务，需要一串「Web服务」类型的免费 Key。\n\n"
                        + "申请：浏览器打开 lbs.amap.com → 控制台 → 应用管理 → 我的应用 → "
                        + "「添加 Key」，服务平台选「Web服务」，提交后复制那串 Key。\n\n"
                        + "拿到后粘到「设置 → 地点搜索 → 高德 Web 服务 Key」。")
                .setPositiveButton("去填 Key", dialog -> host.openKeySettings())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns "" when the row has no view with that id, so callers never see null.
     */
    private static String textOf(View view, int id) {
        TextView label = view.findViewById(id);
        return label == null ? "" : label.getText().toString();
    }
}
