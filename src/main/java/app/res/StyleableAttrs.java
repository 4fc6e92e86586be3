/*
 * Holds attribute id arrays, plus int index and flag fields, as mutable public static members that
 * any code can reassign.
 */
package app.res;

// Attribute id arrays and index fields into them.
public abstract class StyleableAttrs {
    public static int[] colorAttrs = {16843173, 16843551, 16844359, 2130968626, 2130969163};
    public static int[] frameAttrs = {16842755, 16842960, 16842961};
    public static int flagOne = 1;
    public static int flagOneAlt = 1;
    public static int flagTwo = 2;
    public static int[] iconAttrs = {16842755, 16842961};
    public static int[] layoutAttrs = {2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065};
    public static int[] marginAttrs = {16843173, 16844052};
    public static int[] paddingAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] textAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969057, 2130969066, 2130969067, 2130969068, 2130969774};
    /**
     * zeroIndex and zeroIndexAlt have no initializer, so both hold Java's default of 0.
     */
    public static int zeroIndex;
    public static int zeroIndexAlt;
}
