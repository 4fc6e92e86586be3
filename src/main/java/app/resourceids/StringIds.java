/*
 * Holds four string resource ids with the 0x7f12 prefix, in ascending order, each named after its
 * own hex value.
 */
package app.resourceids;

/**
 * String resources
 */
abstract public class StringIds {
    
                public static int string7f1200cd = 0x7f1200cd;
                public static int string7f12020d = 0x7f12020d;
                public static int string7f120219 = 0x7f120219;
                public static int string7f12021a = 0x7f12021a;
    }
