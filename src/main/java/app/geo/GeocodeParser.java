/*
 * Turns a reverse geocoding GeoJSON response into one readable address line, and holds the Address
 * record used for search results.
 */
package app.geo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逆地理编码（Photon GeoJSON）的解析，以及搜索结果的地址行。
 */
public final class GeocodeParser {

    private GeocodeParser() {
    }

    /** 一条地点：名称、地址和 WGS-84 经纬度。 */
    public static class Address {
        public String name;
        public String address;
        public double lat;
        public double lng;
    }

    /** 取第一个 feature 的 properties 拼成地址；没有或解析失败时返回 ""。 */
    public static String parseAddress(String json) {
        try {
            JSONArray features = new JSONObject(json).optJSONArray("features");
            // A missing or empty features array yields an empty string, as does any JSON exception
            // through the catch.
            if (features == null || features.length() == 0) return "";
            JSONObject props = features.getJSONObject(0).optJSONObject("properties");
            if (props == null) return "";
            String street = props.optString("street", "");
            String number = props.optString("housenumber", "");
            // Parts run from broad to specific. Street and house number are joined with a space,
            // and a house number without a street is dropped.
            String[] parts = {
                    props.optString("country", ""),
                    props.optString("state", ""),
                    props.optString("city", ""),
                    props.optString("district", ""),
                    street.isEmpty() ? "" : (number.isEmpty() ? street : street + " " + number),
                    props.optString("name", "")
            };
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                // Skips empty parts and any part already contained as a substring of the text so
                // far; for example, city Berlin followed by name Berlin appends nothing.
                if (part.isEmpty() || sb.indexOf(part) >= 0) continue;
                if (sb.length() > 0) sb.append(" ");
                sb.append(part);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
