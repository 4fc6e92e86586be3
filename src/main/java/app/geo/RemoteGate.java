/*
 * Asks up to three configured servers, in order, whether the app may run. The first one that
 * answers HTTP 200 decides: a body of exactly pass after trimming gives 0, and any other body
 * broadcasts ACTION_BLOCKED to this package and gives 1. A server is skipped if its address is not
 * HTTP, its reply is not 200 or the request throws, and 2 means none answered.
 */
package app.geo;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 授权校验：依次询问 UrlUtils 里的授权服务器。
 * evaluate 返回 0 放行，1 被拒（同时广播 GATE_BLOCKED），2 没连上任何服务器。
 */
public final class RemoteGate {

    public static final String ACTION_BLOCKED = "com.map.pocket.GATE_BLOCKED";

    private RemoteGate() {
    }

    /** 是否需要校验：始终需要 */
    public static boolean shouldBlock(Context context) {
        return true;
    }

    /** 会联网，不要在主线程调用 */
    public static int evaluate(Context context) {
        // UrlUtils already holds the decoded addresses
        String[] urls = {UrlUtils.PRIMARY_KEY, UrlUtils.SECONDARY_KEY, UrlUtils.TERTIARY_KEY};
        for (String url : urls) {
            // Addresses that UrlUtils.isHttpUrl rejects are skipped without a request.
            if (!UrlUtils.isHttpUrl(url)) continue;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // A non-200 reply moves on to the next server rather than counting as a refusal;
                // the finally block still disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) continue;
                StringBuilder body = new StringBuilder();
                // Line breaks are dropped when joining, and the whole body is trimmed before the
                // comparison.
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) body.append(line);
                }
                if ("pass".equals(body.toString().trim())) return 0;
                context.sendBroadcast(new Intent(ACTION_BLOCKED).setPackage(context.getPackageName()));
                return 1;
            } catch (Exception e) {
                // 连不上就试下一个
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return 2;
    }
}
