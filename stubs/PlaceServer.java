/*
 * Stand-in server (not the real services): answers the app's Amap-style place text search and Photon-style
 * reverse geocoding from the small place list below, on a port of this machine. JDK only.
 *   java stubs/PlaceServer.java PORT KEY [KEY …]
 * Settings → 地点搜索: 搜索地址 http://127.0.0.1:PORT/v3/place/text?key= , 逆地理地址 http://127.0.0.1:PORT ,
 * and one of the KEYs as 高德 Web 服务 Key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PlaceServer {

    /** name, province, city, district, address, WGS-84 longitude, latitude */
    static final String[][] PLACES = {
            {"天安门广场", "北京市", "北京市", "东城区", "东长安街", "116.391350", "39.903740"},
            {"故宫博物院", "北京市", "北京市", "东城区", "景山前街4号", "116.390870", "39.915660"},
            {"北京南站", "北京市", "北京市", "丰台区", "永外大街车站路12号", "116.372670", "39.863190"},
            {"上海东方明珠", "上海市", "上海市", "浦东新区", "世纪大道1号", "121.495000", "31.241830"},
            {"上海外滩", "上海市", "上海市", "黄浦区", "中山东一路", "121.486330", "31.238140"},
            {"广州塔", "广东省", "广州市", "海珠区", "阅江西路222号", "113.318000", "23.109070"},
            {"深圳北站", "广东省", "深圳市", "龙华区", "致远中路28号", "114.023580", "22.612940"},
            {"西湖断桥", "浙江省", "杭州市", "西湖区", "北山街", "120.146930", "30.259860"},
            {"成都宽窄巷子", "四川省", "成都市", "青羊区", "长顺上街127号", "104.053530", "30.667520"},
            {"西安钟楼", "陕西省", "西安市", "碑林区", "东大街与西大街交汇处", "108.942590", "34.261150"},
            {"南京夫子庙", "江苏省", "南京市", "秦淮区", "贡院街152号", "118.783260", "32.022700"},
            {"武汉黄鹤楼", "湖北省", "武汉市", "武昌区", "蛇山西山坡特1号", "114.298770", "30.546050"},
    };

    final Set<String> keys;
    final HttpServer server;

    public PlaceServer(int port, String... keys) throws IOException {
        this.keys = new TreeSet<>(Arrays.asList(keys));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v3/place/text", this::search);
        server.createContext("/reverse", this::reverse);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * This stub reads only key and keywords and matches keywords as a plain substring of a PLACES
     * name or address. The real Amap text search also honours parameters such as city, page and
     * offset and searches its own data; this stub ignores those parameters. Its reply also lacks
     * the count field that Amap sends.
     */
    void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (!keys.contains(q.getOrDefault("key", ""))) {
            reply(ex, "{\"status\":\"0\",\"info\":\"INVALID_USER_KEY\",\"infocode\":\"10001\"}");
            return;
        }
        String words = q.getOrDefault("keywords", "").trim();
        StringBuilder pois = new StringBuilder();
        for (String[] p : PLACES) {
            if (words.isEmpty() || !(p[0].contains(words) || p[4].contains(words))) continue;
            double[] gcj = wgsToGcj(Double.parseDouble(p[5]), Double.parseDouble(p[6]));
            if (pois.length() > 0) pois.append(',');
            pois.append(String.format(Locale.ROOT, "{\"name\":%s,\"location\":\"%.6f,%.6f\",\"pname\":%s,\"cityname\":%s,"
                    + "\"adname\":%s,\"address\":%s}", str(p[0]), gcj[0], gcj[1], str(p[1]), str(p[2]), str(p[3]),
                    str(p[4])));
        }
        reply(ex, "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"pois\":[" + pois + "]}");
    }

    /**
     * Only lat and lon are read, and a feature comes back only for a listed place within 500
     * metres. Photon's reverse endpoint also takes parameters such as lang and limit, which this
     * stub ignores.
     */
    void reverse(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String feature = "";
        try {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            String[] nearest = null;
            double best = 500; // 米
            for (String[] p : PLACES) {
                double d = metres(lat, lon, Double.parseDouble(p[6]), Double.parseDouble(p[5]));
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) {
                feature = String.format(Locale.ROOT, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
                        + "\"properties\":{\"name\":%s,\"street\":%s,\"district\":%s,\"city\":%s,\"state\":%s,"
                        + "\"country\":\"中国\"}}", nearest[5], nearest[6], str(nearest[0]), str(nearest[4]),
                        str(nearest[3]), str(nearest[2]), str(nearest[1]));
            }
        } catch (RuntimeException bad) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        reply(ex, "{\"type\":\"FeatureCollection\",\"features\":[" + feature + "]}");
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** WGS-84 → GCJ-02 (the published offset formula), as Amap gives its coordinates: {lng, lat}. */
    static double[] wgsToGcj(double lng, double lat) {
        double a = 6378245.0, ee = 0.00669342162296594323;
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lng + dLng, lat + dLat};
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PlaceServer.java PORT KEY [KEY …]");
            System.exit(2);
        }
        PlaceServer s = new PlaceServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("PlaceServer on http://127.0.0.1:" + s.port() + " keys " + s.keys);
    }
}
