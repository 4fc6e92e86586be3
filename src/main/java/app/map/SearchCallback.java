package app.map;

import app.geo.GeocodeParser;
import app.geo.PoiParser;

import app.logging.Logger;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Handles the search response; on an empty result with one of the listed error
// codes it searches once more with the other key.
class SearchCallback implements Callback {

    final SearchPanel panel;
    final String fallbackKey;
    final String key;
    final String query;

    SearchCallback(SearchPanel searchPanel, String fallbackKey, String key, String query) {
        this.panel = searchPanel;
        this.fallbackKey = fallbackKey;
        this.key = key;
        this.query = query;
    }

    @Override
    public void onResponse(Call call, Response resp) {
        // A missing body or a parse error leaves the list empty. lastError is read either way.
        List<GeocodeParser.Address> points = new ArrayList<>();
        ResponseBody rb = resp.body();
        if (rb != null) {
            try {
                points = PoiParser.parsePois(rb.string());
            } catch (Exception e) {
                Logger.log("SEARCH: parse failed");
            }
        }
        final String err = PoiParser.lastError;
        boolean keyDead = err != null
                && (err.contains("10009") || err.contains("10001")
                || err.contains("10007"));
        // The retry passes fallbackKey as the key and "" as the fallback, so its own callback
        // cannot retry again. A fallbackKey equal to key means no other key is left to try.
        if (points.isEmpty() && keyDead && !TextUtils.isEmpty(fallbackKey)
                && !fallbackKey.equals(key)) {
            SearchPanel.runRemoteSearch(panel, query, fallbackKey, "");
            return;
        }
        final List<GeocodeParser.Address> result = points;
        // The list is shown on the UI thread because showing it updates views.
        SearchPanel.getHost(panel).getActivity().runOnUiThread(() -> SearchPanel.showPois(panel, result));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.log("SEARCH: amap request failed");
        // The toast is posted to the UI thread as well.
        SearchPanel.getHost(panel).getActivity().runOnUiThread(() -> SearchPanel.getHost(panel).toast("搜索失败：网络不可达"));
    }
}
