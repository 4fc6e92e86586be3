/*
 * Holds three decoded keys and a check that a value looks like a usable HTTP address.
 */
package app.geo;

public abstract class UrlUtils {

    public static final String PRIMARY_KEY = XorBase64Decoder.decode("");
    public static final String SECONDARY_KEY = XorBase64Decoder.decode("");
    public static final String TERTIARY_KEY = XorBase64Decoder.decode("");

    public static boolean isHttpUrl(String value) {
        // Any value starting with "http" passes, unless it contains example.com.
        return value != null && value.startsWith("http") && !value.contains("example.com");
    }
}
