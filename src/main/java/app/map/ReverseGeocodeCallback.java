/*
 * Handles the response of one reverse-geocode request from MapPanel.reverseGeocode. It parses the
 * body into an address off the UI thread, then on the UI thread writes it into the panel, but only
 * if the selected point is still the one requested.
 */
package app.map;

import app.geo.GeocodeParser;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import app.logging.Logger;

import java.io.IOException;

import org.osmdroid.util.GeoPoint;

class ReverseGeocodeCallback implements Callback {
    final MapPanel panel;
    final double lat;
    final double lng;

    ReverseGeocodeCallback(MapPanel panel, double lat, double lng) {
        this.panel = panel;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void onResponse(Call call, Response response) {
        ResponseBody respBody = response.body();
        if (respBody == null) return;
        String addr;
        try {
            addr = GeocodeParser.parseAddress(respBody.string());
        } catch (Exception e) {
            return;
        }
        // An empty result leaves the existing address or hint in place.
        if (addr.isEmpty()) return;
        MapPanel.getActivityOf(panel).runOnUiThread(() -> {
            GeoPoint currentPoint = panel.getSelectedPoint();
            if (currentPoint == null) return;
            // A difference above 1e-7 degrees on either axis means another point was selected
            // since the request, so the result is dropped.
            if (Math.abs(currentPoint.getLatitude() - lat) > 1e-7) return;
            if (Math.abs(currentPoint.getLongitude() - lng) > 1e-7) return;
            MapPanel.setAddressOf(panel, addr);
            // addressView is null until the first sheet is shown; the stored address still
            // updates.
            if (MapPanel.getAddressViewOf(panel) != null) {
                MapPanel.getAddressViewOf(panel).setText(addr);
            }
        });
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.error("MAP: reverse geocode failed");
    }
}
