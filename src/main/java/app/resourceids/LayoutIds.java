/*
 * Holds layout resource ids as public static int fields, each named after the hex of its own value
 * (layout7f0c0000 holds 0x7f0c0000). Every value shares the 0x7f0c prefix and the list is in
 * ascending order; like the other id classes, the fields are static but not final.
 */
package app.resourceids;

/**
 * Layout resources
 */
abstract public class LayoutIds {
    
                public static int layout7f0c0000 = 0x7f0c0000;
                public static int layout7f0c0002 = 0x7f0c0002;
                public static int layout7f0c0003 = 0x7f0c0003;
                public static int layout7f0c0005 = 0x7f0c0005;
                public static int layout7f0c000b = 0x7f0c000b;
                public static int layout7f0c000c = 0x7f0c000c;
                public static int layout7f0c000d = 0x7f0c000d;
                public static int layout7f0c000e = 0x7f0c000e;
                public static int layout7f0c000f = 0x7f0c000f;
                public static int layout7f0c0010 = 0x7f0c0010;
                public static int layout7f0c0011 = 0x7f0c0011;
                public static int layout7f0c0012 = 0x7f0c0012;
                public static int layout7f0c0013 = 0x7f0c0013;
                public static int layout7f0c0015 = 0x7f0c0015;
                public static int layout7f0c0016 = 0x7f0c0016;
                public static int layout7f0c0017 = 0x7f0c0017;
                public static int layout7f0c0018 = 0x7f0c0018;
                public static int layout7f0c0019 = 0x7f0c0019;
                /**
                 * This is the largest value. The run from 0x7f0c000b to 0x7f0c0019 skips only
                 * 0x7f0c0014, then jumps to 0x7f0c0090.
                 */
                public static int layout7f0c0090 = 0x7f0c0090;
    }
