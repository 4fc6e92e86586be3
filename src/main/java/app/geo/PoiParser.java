/*
 * Builds keyword place-search URLs and turns the JSON reply into a list of GeocodeParser.Address
 * entries with WGS-84 coordinates. parsePois first checks the reply's status. It then reads each
 * POI's "lng,lat" location and converts it from GCJ-02 through CoordinateTransform. Unusable
 * points are dropped, and each remaining entry gets a display address from buildAddress. Failures
 * are reported through the shared lastError field, not through exceptions.
 */
package app.geo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public abstract class PoiParser {

    public static final String DEFAULT_KEY = XorBase64Decoder.decode("");
    private static final String placeSearchUrl = XorBase64Decoder.decode("");

    /**
     * Reset at the start of each parsePois call and read after it returns. Because it is static, a
     * parse on another thread can overwrite it.
     */
    public static volatile String lastError = "";

    /**
     * Joins pname, cityname, adname and address with spaces. A value is skipped if it is empty, is
     * "[]", or already appears in the text built so far. Example: "A", "A", "B", "C" gives "A B
     * C".
     */
    private static String buildAddress(JSONObject poi) {
        StringBuilder sb = new StringBuilder();
        String[] parts = {"pname", "cityname", "adname", "address"};
        for (String part : parts) {
            String value = poi.optString(part, "");
            // "[]" is what optString yields for a field that holds an empty JSON array.
            if (!value.isEmpty() && !"[]".equals(value)) {
                if (sb.indexOf(value) < 0) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }

    /** address: the search address from the settings, "" for the built-in one */
    public static String buildSearchUrl(String address, String key, String keywords) throws UnsupportedEncodingException {
        // The encoded key is appended directly after the prefix, so the prefix must end where the
        // key value belongs. Results are fixed to 25 per page, page 1.
        return (address.isEmpty() ? placeSearchUrl : address) + URLEncoder.encode(key, "UTF-8") + "&keywords="
                + URLEncoder.encode(keywords, "UTF-8") + "&offset=25&page=1&extensions=base";
    }

    public static List<GeocodeParser.Address> parsePois(String payload) {
        List<GeocodeParser.Address> results = new ArrayList<>();
        lastError = "";
        try {
            JSONObject root = new JSONObject(payload);
            String status = root.optString("status");
            if (!"1".equals(status)) {
                String info = root.optString("info", "");
                String infoCode = root.optString("infocode", "");
                // Example: info "X" with infocode "123" gives "X(123)"; with no info, only the
                // code is kept.
                lastError = !info.isEmpty()
                        ? info + (!infoCode.isEmpty() ? "(" + infoCode + ")" : "") : infoCode;
                return results;
            }
            JSONArray pois = root.optJSONArray("pois");
            if (pois != null) {
                for (int i = 0; i < pois.length(); i++) {
                    JSONObject poi = pois.optJSONObject(i);
                    if (poi == null) continue;
                    String location = poi.optString("location", "");
                    if (location.isEmpty()) continue;
                    // The location string holds longitude first, then latitude.
                    String[] parts = location.split(",");
                    if (parts.length < 2) continue;
                    double gcj02Lng;
                    double gcj02Lat;
                    try {
                        gcj02Lng = Double.parseDouble(parts[0].trim());
                        gcj02Lat = Double.parseDouble(parts[1].trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    GeocodeParser.Address address = new GeocodeParser.Address();
                    // Arguments are passed latitude first, the reverse of the string's order.
                    GeoPoint wgs84 = CoordinateTransform.iterateInverse(gcj02Lat, gcj02Lng);
                    address.lat = wgs84.getLatitude();
                    address.lng = wgs84.getLongitude();
                    if (Double.isNaN(address.lat) || Double.isNaN(address.lng)) continue;
                    if (Math.abs(address.lat) > 90.0) continue;
                    if (Math.abs(address.lng) > 180.0) continue;
                    // An exact 0,0 is treated as a missing location and skipped.
                    if (address.lat == 0.0 && address.lng == 0.0) continue;
                    address.name = poi.optString("name", "");
                    address.address = buildAddress(poi);
                    // Falls back to the composed address so that a nameless POI still gets a
                    // display name.
                    if (address.name.isEmpty()) address.name = address.address;
                    results.add(address);
                }
            }
        } catch (Exception e) {
            // Any exception sets this fixed message, and entries added before the failure are
            // still returned.
            lastError = "返回内容无法解析";
        }
        return results;
    }
}
