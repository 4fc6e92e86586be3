/*
 * decode hands back its argument unchanged, so callers get the stored string as is.
 */
package app.geo;

/**
 * 代码用它藏起自己的字符串。这里不带解码：decode 原样返回参数。
 */
public final class XorBase64Decoder {

    private XorBase64Decoder() {
    }

    public static String decode(String value) {
        return value;
    }
}
