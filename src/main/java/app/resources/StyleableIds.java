/*
 * Holds groups of integer ids as public static arrays named by letter, plus a counter starting at
 * zero; every member is static, so the class works as one shared table.
 */
package app.resources;

public abstract class StyleableIds {
	/**
	 * Public and non-final, so any code can change this value and all readers see it.
	 */
	public static int lastIndex = 0;
	public static int[] attributeGroupA = new int[]{ 16843173, 16843551, 16844359, 2130968626, 2130969163 };
	public static int[] attributeGroupB = new int[]{ 2130968960 };
	public static int[] attributeGroupD = new int[]{ 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065 };
	public static int[] attributeGroupE = new int[]{ 16844082, 16844083, 16844095, 16844143, 16844144, 2130969057, 2130969066, 2130969067, 2130969068, 2130969774 };
	public static int[] attributeGroupF = new int[]{ 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
	public static int[] attributeGroupG = new int[]{ 16843173, 16844052 };
}
