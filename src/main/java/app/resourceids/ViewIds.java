/*
 * Holds view id resources as public static int fields, each named id plus the hex of its value, so
 * id7f090207 holds 0x7f090207, and all values share the 0x7f09 prefix. The fields are static but
 * not final, so they are read at run time rather than inlined, and they cannot be switch case
 * labels.
 */
package app.resourceids;

/**
 * View resources
 */
abstract public class ViewIds {
    
                /**
                 * This is the first ascending run, from 0x7f090207 to 0x7f09026d.
                 */
                public static int id7f090207 = 0x7f090207;
                public static int id7f090209 = 0x7f090209;
                public static int id7f09020a = 0x7f09020a;
                public static int id7f09020c = 0x7f09020c;
                public static int id7f09021f = 0x7f09021f;
                public static int id7f09022d = 0x7f09022d;
                public static int id7f090231 = 0x7f090231;
                public static int id7f090245 = 0x7f090245;
                public static int id7f090246 = 0x7f090246;
                public static int id7f09025a = 0x7f09025a;
                public static int id7f09025b = 0x7f09025b;
                public static int id7f090268 = 0x7f090268;
                public static int id7f090269 = 0x7f090269;
                public static int id7f09026a = 0x7f09026a;
                public static int id7f09026d = 0x7f09026d;
                /**
                 * A second ascending run restarts here at 0x7f090038 and climbs to 0x7f0901fd,
                 * below where the first run began. The list as a whole is therefore unsorted, and
                 * a binary search over declaration order would miss values.
                 */
                public static int id7f090038 = 0x7f090038;
                public static int id7f090039 = 0x7f090039;
                public static int id7f09003a = 0x7f09003a;
                public static int id7f09003d = 0x7f09003d;
                public static int id7f09003e = 0x7f09003e;
                public static int id7f090040 = 0x7f090040;
                public static int id7f090045 = 0x7f090045;
                public static int id7f090047 = 0x7f090047;
                public static int id7f090048 = 0x7f090048;
                public static int id7f09004e = 0x7f09004e;
                public static int id7f090080 = 0x7f090080;
                public static int id7f0900a7 = 0x7f0900a7;
                public static int id7f0900a8 = 0x7f0900a8;
                public static int id7f0900b5 = 0x7f0900b5;
                public static int id7f0900b6 = 0x7f0900b6;
                public static int id7f0900bb = 0x7f0900bb;
                public static int id7f0900e0 = 0x7f0900e0;
                public static int id7f090101 = 0x7f090101;
                public static int id7f0901b3 = 0x7f0901b3;
                public static int id7f0901ee = 0x7f0901ee;
                public static int id7f0901ef = 0x7f0901ef;
                public static int id7f0901f0 = 0x7f0901f0;
                public static int id7f0901f5 = 0x7f0901f5;
                public static int id7f0901f8 = 0x7f0901f8;
                public static int id7f0901fa = 0x7f0901fa;
                public static int id7f0901fd = 0x7f0901fd;
    }
