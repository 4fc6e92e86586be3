/*
 * Holds a single mutable public static resource identifier.
 */
package app.res2;

public abstract class ResIds {
  public static int resourceId = 2131296897;
}
