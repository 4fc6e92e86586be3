/*
 * Holds integer attribute resource ids as public static int fields, each named after the hex
 * digits of its own value, so attr7f040205 holds 0x7f040205, and every value here shares the
 * 0x7f04 prefix. The fields are static but not final, so they are not compile-time constants: they
 * cannot serve as switch case labels, and any code that sees the class could reassign them at run
 * time.
 */
package app.resourceids;

/**
 * Attr resources
 */
abstract public class AttrIds {
    
                /**
                 * The fields form two ascending runs, 0x7f040205 to 0x7f04048f and then 0x7f040004
                 * to 0x7f04017f, so declaration order is not sorted order.
                 */
                public static int attr7f040205 = 0x7f040205;
                public static int attr7f040216 = 0x7f040216;
                public static int attr7f0402a6 = 0x7f0402a6;
                public static int attr7f0402a7 = 0x7f0402a7;
                public static int attr7f04034a = 0x7f04034a;
                public static int attr7f04037d = 0x7f04037d;
                public static int attr7f04037f = 0x7f04037f;
                public static int attr7f040398 = 0x7f040398;
                public static int attr7f04039d = 0x7f04039d;
                public static int attr7f0403cb = 0x7f0403cb;
                public static int attr7f040402 = 0x7f040402;
                public static int attr7f040452 = 0x7f040452;
                public static int attr7f04048e = 0x7f04048e;
                public static int attr7f04048f = 0x7f04048f;
                /**
                 * The second run begins here. Values are not consecutive (0x7f040005 is followed
                 * by 0x7f040007), so no id can be derived from a neighbour by adding one.
                 */
                public static int attr7f040004 = 0x7f040004;
                public static int attr7f040005 = 0x7f040005;
                public static int attr7f040007 = 0x7f040007;
                public static int attr7f04000b = 0x7f04000b;
                public static int attr7f04000c = 0x7f04000c;
                public static int attr7f04001a = 0x7f04001a;
                public static int attr7f04001e = 0x7f04001e;
                public static int attr7f040021 = 0x7f040021;
                public static int attr7f040022 = 0x7f040022;
                public static int attr7f04002b = 0x7f04002b;
                public static int attr7f04002c = 0x7f04002c;
                public static int attr7f04002d = 0x7f04002d;
                public static int attr7f040040 = 0x7f040040;
                public static int attr7f04008a = 0x7f04008a;
                public static int attr7f0400a6 = 0x7f0400a6;
                public static int attr7f0400b1 = 0x7f0400b1;
                public static int attr7f0400e8 = 0x7f0400e8;
                public static int attr7f0400ea = 0x7f0400ea;
                public static int attr7f0400ec = 0x7f0400ec;
                public static int attr7f0400ed = 0x7f0400ed;
                public static int attr7f0400ee = 0x7f0400ee;
                public static int attr7f04010d = 0x7f04010d;
                public static int attr7f04015b = 0x7f04015b;
                public static int attr7f040174 = 0x7f040174;
                public static int attr7f040177 = 0x7f040177;
                public static int attr7f04017f = 0x7f04017f;
    }
