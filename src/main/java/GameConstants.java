/**
 * Three shared static int values, initialized to 0.
 */
public final class GameConstants {
    /**
     * Not final, so any class may reassign these; all start at zero.
     */
    public static int backdropColumns = 0;
    public static int bufferWidth = 0;
    public static int bufferTilesX = 0;
}
