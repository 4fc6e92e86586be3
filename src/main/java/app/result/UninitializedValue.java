package app.result;

/**
 * Marks a lazy value that is not computed yet.
 */
final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
