/*
 * Holds the attribute lists and index positions used to read styled attributes on Android. Each
 * int[] field lists resource ids, and each styleableNNIndexK field holds position K inside the
 * array styleableNN. Code passes an array to Context.obtainStyledAttributes and reads the returned
 * TypedArray at the matching index, so an index field means something only with its own array.
 * Every non-empty array here is in ascending numeric order, which obtainStyledAttributes expects.
 * When adding an id, keep that order and shift every index field of that array to match.
 */
package app.resourceids;

/**
 * Styleable resources
 */
abstract public class StyleableIds {
    
                /**
                 * The decimal number after Index equals the hex value: Index2 is 0x2 and Index12
                 * is 0xc. Fields of different arrays are interleaved, so find a field by name, not
                 * position. Being static but not final, none of these is a compile-time constant
                 * usable as a switch case label.
                 */
                public static int styleable05Index2 = 0x2;
                public static int styleable13Index1 = 0x1;
                public static int styleable21Index3 = 0x3;
                public static int styleable27Index12 = 0xc;
                public static int styleable31Index15 = 0xf;
                public static int styleable05Index3 = 0x3;
                /**
                 * Worked pairing: 0x56 is 5×16+6 = 86, matching the Index86 suffix.
                 */
                public static int styleable13Index86 = 0x56;
                public static int styleable21Index4 = 0x4;
                public static int styleable27Index13 = 0xd;
                public static int styleable31Index16 = 0x10;
                public static int styleable05Index4 = 0x4;
                /**
                 * 0x74 is 7×16+4 = 116. The styleable13 index fields are 0, 1, 86 and the unbroken
                 * run 116 to 126 (0x7e).
                 */
                public static int styleable13Index116 = 0x74;
                public static int styleable21Index5 = 0x5;
                public static int styleable27Index14 = 0xe;
                public static int styleable31Index17 = 0x11;
                public static int styleable05Index5 = 0x5;
                public static int styleable13Index117 = 0x75;
                public static int styleable27Index15 = 0xf;
                public static int styleable31Index18 = 0x12;
                public static int styleable13Index118 = 0x76;
                /**
                 * The styleable22 index fields run from 0 to 22 (0x16) with no gaps.
                 */
                public static int styleable22Index0 = 0x0;
                public static int styleable27Index16 = 0x10;
                public static int styleable31Index19 = 0x13;
                public static int styleable13Index119 = 0x77;
                public static int styleable22Index1 = 0x1;
                public static int styleable31Index20 = 0x14;
                public static int styleable07Index0 = 0x0;
                public static int styleable13Index120 = 0x78;
                public static int styleable22Index2 = 0x2;
                public static int styleable28Index0 = 0x0;
                public static int styleable31Index21 = 0x15;
                public static int styleable07Index1 = 0x1;
                public static int styleable13Index121 = 0x79;
                public static int styleable22Index3 = 0x3;
                public static int styleable28Index1 = 0x1;
                public static int styleable31Index22 = 0x16;
                public static int styleable07Index2 = 0x2;
                public static int styleable13Index122 = 0x7a;
                public static int styleable22Index4 = 0x4;
                public static int styleable28Index2 = 0x2;
                public static int styleable31Index23 = 0x17;
                public static int styleable07Index3 = 0x3;
                public static int styleable13Index123 = 0x7b;
                public static int styleable22Index5 = 0x5;
                public static int styleable28Index3 = 0x3;
                public static int styleable31Index24 = 0x18;
                public static int styleable07Index4 = 0x4;
                public static int styleable13Index124 = 0x7c;
                public static int styleable22Index6 = 0x6;
                public static int styleable28Index4 = 0x4;
                public static int styleable31Index25 = 0x19;
                public static int styleable07Index5 = 0x5;
                public static int styleable13Index125 = 0x7d;
                public static int styleable22Index7 = 0x7;
                public static int styleable31Index26 = 0x1a;
                public static int styleable07Index6 = 0x6;
                public static int styleable13Index126 = 0x7e;
                public static int styleable22Index8 = 0x8;
                /**
                 * The styleable29 index fields run from 0 to 13 (0xd) with no gaps.
                 */
                public static int styleable29Index0 = 0x0;
                public static int styleable31Index27 = 0x1b;
                public static int styleable07Index7 = 0x7;
                public static int styleable22Index9 = 0x9;
                public static int styleable29Index1 = 0x1;
                public static int styleable31Index28 = 0x1c;
                public static int styleable14Index0 = 0x0;
                public static int styleable22Index10 = 0xa;
                public static int styleable29Index2 = 0x2;
                public static int styleable31Index29 = 0x1d;
                public static int styleable22Index11 = 0xb;
                public static int styleable29Index3 = 0x3;
                public static int styleable09Index1 = 0x1;
                public static int styleable15Index0 = 0x0;
                public static int styleable22Index12 = 0xc;
                public static int styleable29Index4 = 0x4;
                public static int styleable32Index0 = 0x0;
                public static int styleable09Index2 = 0x2;
                public static int styleable15Index1 = 0x1;
                public static int styleable22Index13 = 0xd;
                public static int styleable29Index5 = 0x5;
                public static int styleable32Index4 = 0x4;
                public static int styleable09Index3 = 0x3;
                public static int styleable15Index2 = 0x2;
                public static int styleable22Index14 = 0xe;
                public static int styleable29Index6 = 0x6;
                public static int styleable15Index3 = 0x3;
                public static int styleable22Index15 = 0xf;
                public static int styleable29Index7 = 0x7;
                public static int styleable33Index0 = 0x0;
                public static int styleable10Index0 = 0x0;
                public static int styleable22Index16 = 0x10;
                public static int styleable29Index8 = 0x8;
                public static int styleable33Index1 = 0x1;
                public static int styleable10Index1 = 0x1;
                public static int styleable16Index0 = 0x0;
                public static int styleable22Index17 = 0x11;
                public static int styleable29Index9 = 0x9;
                public static int styleable33Index2 = 0x2;
                public static int styleable10Index2 = 0x2;
                public static int styleable16Index1 = 0x1;
                public static int styleable22Index18 = 0x12;
                public static int styleable29Index10 = 0xa;
                public static int styleable10Index3 = 0x3;
                public static int styleable16Index2 = 0x2;
                public static int styleable22Index19 = 0x13;
                public static int styleable29Index11 = 0xb;
                public static int styleable34Index0 = 0x0;
                public static int styleable16Index3 = 0x3;
                public static int styleable22Index20 = 0x14;
                public static int styleable29Index12 = 0xc;
                public static int styleable34Index1 = 0x1;
                public static int styleable11Index0 = 0x0;
                public static int styleable22Index21 = 0x15;
                public static int styleable29Index13 = 0xd;
                public static int styleable34Index2 = 0x2;
                public static int styleable11Index1 = 0x1;
                public static int styleable17Index0 = 0x0;
                public static int styleable22Index22 = 0x16;
                /**
                 * The styleable01 index fields are not contiguous: 0, 1, 2, 3, 7, 9, 10, 12, 13,
                 * 14, 15, 17, 20, 22, 25, 26, 27 and 28.
                 */
                public static int styleable01Index0 = 0x0;
                public static int styleable11Index2 = 0x2;
                public static int styleable17Index1 = 0x1;
                public static int styleable30Index0 = 0x0;
                public static int styleable01Index1 = 0x1;
                public static int styleable11Index3 = 0x3;
                public static int styleable17Index2 = 0x2;
                public static int styleable23Index1 = 0x1;
                public static int styleable30Index1 = 0x1;
                public static int styleable01Index2 = 0x2;
                public static int styleable11Index4 = 0x4;
                public static int styleable17Index3 = 0x3;
                public static int styleable23Index5 = 0x5;
                public static int styleable30Index2 = 0x2;
                public static int styleable01Index3 = 0x3;
                public static int styleable11Index5 = 0x5;
                public static int styleable17Index4 = 0x4;
                public static int styleable23Index7 = 0x7;
                public static int styleable30Index3 = 0x3;
                public static int styleable01Index7 = 0x7;
                public static int styleable11Index6 = 0x6;
                public static int styleable17Index5 = 0x5;
                public static int styleable23Index8 = 0x8;
                public static int styleable30Index10 = 0xa;
                public static int styleable01Index9 = 0x9;
                public static int styleable17Index6 = 0x6;
                public static int styleable30Index11 = 0xb;
                public static int styleable01Index10 = 0xa;
                public static int styleable12Index1 = 0x1;
                public static int styleable17Index7 = 0x7;
                public static int styleable24Index0 = 0x0;
                public static int styleable30Index12 = 0xc;
                public static int styleable01Index12 = 0xc;
                public static int styleable12Index2 = 0x2;
                public static int styleable24Index2 = 0x2;
                public static int styleable30Index13 = 0xd;
                public static int styleable01Index13 = 0xd;
                public static int styleable12Index3 = 0x3;
                public static int styleable18Index0 = 0x0;
                public static int styleable30Index14 = 0xe;
                public static int styleable01Index14 = 0xe;
                public static int styleable12Index4 = 0x4;
                public static int styleable18Index1 = 0x1;
                public static int styleable30Index15 = 0xf;
                public static int styleable01Index15 = 0xf;
                public static int styleable12Index5 = 0x5;
                public static int styleable18Index2 = 0x2;
                public static int styleable26Index0 = 0x0;
                public static int styleable01Index17 = 0x11;
                public static int styleable12Index6 = 0x6;
                public static int styleable18Index3 = 0x3;
                public static int styleable26Index1 = 0x1;
                /**
                 * The styleable31 index fields are 0, then 2 through 29 (0x1d). There is no Index1
                 * field.
                 */
                public static int styleable31Index0 = 0x0;
                public static int styleable01Index20 = 0x14;
                public static int styleable12Index7 = 0x7;
                public static int styleable18Index4 = 0x4;
                public static int styleable31Index2 = 0x2;
                public static int styleable01Index22 = 0x16;
                public static int styleable12Index8 = 0x8;
                public static int styleable18Index5 = 0x5;
                public static int styleable27Index0 = 0x0;
                public static int styleable31Index3 = 0x3;
                public static int styleable01Index25 = 0x19;
                public static int styleable12Index9 = 0x9;
                public static int styleable18Index6 = 0x6;
                public static int styleable27Index1 = 0x1;
                public static int styleable31Index4 = 0x4;
                public static int styleable01Index26 = 0x1a;
                public static int styleable12Index10 = 0xa;
                public static int styleable18Index7 = 0x7;
                public static int styleable27Index2 = 0x2;
                public static int styleable31Index5 = 0x5;
                public static int styleable01Index27 = 0x1b;
                public static int styleable12Index11 = 0xb;
                public static int styleable18Index8 = 0x8;
                public static int styleable27Index3 = 0x3;
                public static int styleable31Index6 = 0x6;
                public static int styleable01Index28 = 0x1c;
                public static int styleable12Index12 = 0xc;
                public static int styleable27Index4 = 0x4;
                public static int styleable31Index7 = 0x7;
                public static int styleable12Index13 = 0xd;
                public static int styleable27Index5 = 0x5;
                public static int styleable31Index8 = 0x8;
                public static int styleable02Index0 = 0x0;
                public static int styleable12Index14 = 0xe;
                public static int styleable20Index0 = 0x0;
                public static int styleable27Index6 = 0x6;
                public static int styleable31Index9 = 0x9;
                public static int styleable12Index15 = 0xf;
                public static int styleable20Index1 = 0x1;
                public static int styleable27Index7 = 0x7;
                public static int styleable31Index10 = 0xa;
                public static int styleable03Index0 = 0x0;
                public static int styleable12Index18 = 0x12;
                public static int styleable27Index8 = 0x8;
                public static int styleable31Index11 = 0xb;
                public static int styleable12Index19 = 0x13;
                public static int styleable21Index0 = 0x0;
                public static int styleable27Index9 = 0x9;
                public static int styleable31Index12 = 0xc;
                public static int styleable21Index1 = 0x1;
                public static int styleable27Index10 = 0xa;
                public static int styleable31Index13 = 0xd;
                public static int styleable05Index0 = 0x0;
                public static int styleable13Index0 = 0x0;
                public static int styleable21Index2 = 0x2;
                public static int styleable27Index11 = 0xb;
                public static int styleable31Index14 = 0xe;
        /**
         * This array is declared with no entries, so its length is 0. Array fields are static but
         * not final, like the int fields: the reference can be reassigned and its elements
         * overwritten by any code that sees the class.
         */
        public static int[] styleable01 = {
        };
                /**
                 * This array has a single entry, and styleable02Index0 = 0 reads 0x10100b3.
                 */
                public static int[] styleable02 = {
            0x10100b3
        };
                /**
                 * This array has a single entry, and styleable03Index0 = 0 selects 0x101013f.
                 */
                public static int[] styleable03 = {
            0x101013f
        };
                public static int[] styleable04 = {
        };
                /**
                 * Six 0x7f04 ids in ascending order. The index fields map by position, so
                 * styleable05Index4 = 4 reads 0x7f0403f6, the fifth entry, and styleable05Index0
                 * reads 0x7f040047.
                 */
                public static int[] styleable05 = {
            0x7f040047, 0x7f04004e, 0x7f0400db, 0x7f0401f8, 0x7f0403f6, 0x7f04048b
        };
                /**
                 * Two ascending entries, 0x7f04019c and then 0x7f040222.
                 */
                public static int[] styleable06 = {
            0x7f04019c, 0x7f040222
        };
                public static int[] styleable07 = {
        };
                public static int[] styleable08 = {
        };
                /**
                 * This array mixes prefixes. The 0x0101 id comes first because it is numerically
                 * smaller than the 0x7f04 ids, which keeps the order ascending. styleable09Index1
                 * to Index3 pick the last three entries, so Index3 reads 0x7f04047c.
                 */
                public static int[] styleable09 = {
            0x1010119, 0x7f0403d6, 0x7f04047b, 0x7f04047c
        };
                /**
                 * styleable10Index0 to Index3 cover all four entries in order. Index0 reads
                 * 0x1010142 and Index3 reads 0x7f040479.
                 */
                public static int[] styleable10 = {
            0x1010142, 0x7f040477, 0x7f040478, 0x7f040479
        };
                /**
                 * Seven ascending ids, all with the 0x0101 prefix. styleable11Index0 to Index6 map
                 * one to one, so Index5 = 5 reads 0x1010392.
                 */
                public static int[] styleable11 = {
            0x1010034, 0x101016d, 0x101016e, 0x101016f, 0x1010170, 0x1010392, 0x1010393
        };
                public static int[] styleable12 = {
        };
                public static int[] styleable13 = {
        };
                /**
                 * This array has one entry, and styleable14Index0 reads 0x7f040031.
                 */
                public static int[] styleable14 = {
            0x7f040031
        };
                /**
                 * styleable15Index0 to Index3 map one to one. Index0 reads 0x1010108 and Index2
                 * reads 0x7f0400a4.
                 */
                public static int[] styleable15 = {
            0x1010108, 0x7f0400a3, 0x7f0400a4, 0x7f0400a5
        };
                /**
                 * Same shape as styleable15: one 0x0101 id, then three 0x7f04 ids.
                 * styleable16Index1 reads 0x7f040083.
                 */
                public static int[] styleable16 = {
            0x1010107, 0x7f040083, 0x7f04008c, 0x7f04008d
        };
                public static int[] styleable17 = {
        };
                public static int[] styleable18 = {
        };
                /**
                 * The first entry, 0x10100b3, is the same id as styleable02's only entry, so that
                 * value sits at position 0 in both arrays.
                 */
                public static int[] styleable19 = {
            0x10100b3, 0x10100f4, 0x10100f5, 0x1010181
        };
                /**
                 * Two entries: a TypedArray from this array holds 0x10102ac at position 0 and
                 * 0x10102ad at position 1, which styleable20Index0 and Index1 select.
                 */
                public static int[] styleable20 = {
            0x10102ac, 0x10102ad
        };
                /**
                 * Six ascending 0x0101 ids. styleable21Index3 = 3 reads 0x10101de, the fourth
                 * entry.
                 */
                public static int[] styleable21 = {
            0x101000e, 0x10100d0, 0x1010194, 0x10101de, 0x10101df, 0x10101e0
        };
                public static int[] styleable22 = {
        };
                public static int[] styleable23 = {
        };
                /**
                 * styleable24Index0 reads 0x1010176 and styleable24Index2 reads the last entry,
                 * 0x7f04033f.
                 */
                public static int[] styleable24 = {
            0x1010176, 0x10102c9, 0x7f04033f
        };
                /**
                 * This array has a single entry, 0x7f0403de.
                 */
                public static int[] styleable25 = {
            0x7f0403de
        };
                /**
                 * styleable26Index0 and Index1 read 0x7f040341 and 0x7f040347.
                 */
                public static int[] styleable26 = {
            0x7f040341, 0x7f040347
        };
                public static int[] styleable27 = {
        };
                /**
                 * Five entries, and styleable28Index0 to Index4 map one to one. The id 0x1010176
                 * sits at position 1 here but at position 0 in styleable24, which shows that an
                 * index belongs to its own array and cannot be carried across arrays.
                 */
                public static int[] styleable28 = {
            0x10100b2, 0x1010176, 0x101017b, 0x1010262, 0x7f040362
        };
                public static int[] styleable29 = {
        };
                public static int[] styleable30 = {
        };
                public static int[] styleable31 = {
        };
                /**
                 * styleable32Index0 reads 0x1010000, and styleable32Index4 reads the last entry,
                 * 0x7f040467.
                 */
                public static int[] styleable32 = {
            0x1010000, 0x10100da, 0x7f040343, 0x7f040346, 0x7f040467
        };
                /**
                 * styleable33Index0 to Index2 read 0x10100d4, 0x7f040050 and 0x7f040051 in turn.
                 */
                public static int[] styleable33 = {
            0x10100d4, 0x7f040050, 0x7f040051
        };
                /**
                 * 0x10100d0 sits at position 0 here but at position 1 in styleable21.
                 * styleable34Index0 to Index2 cover all three entries.
                 */
                public static int[] styleable34 = {
            0x10100d0, 0x10100f2, 0x10100f3
        };
    }
