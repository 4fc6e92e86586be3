/*
 * Holds fixed integer view ids as mutable public static fields.
 */
package app.res;

// Raw view resource ids.
public abstract class ResourceIds {
    public static int emptyStateId = 2131296505;
    public static int resultListId = 2131296902;
    public static int searchBoxId = 2131296814;
}
