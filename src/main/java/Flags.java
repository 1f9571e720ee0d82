/**
 * Shared static int value, initialized to 0.
 */
public final class Flags {
    /**
     * Static and mutable, so one value is shared across the whole application.
     */
    public static int flag = 0;
}
