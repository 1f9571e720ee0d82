/**
 * Backdrop columns and the wrapping tile buffer's width in pixels and tiles, set by
 * GameScreen.setMenuLayout.
 */
public final class GameConstants {
    /**
     * Not final, so any class may reassign these; all start at zero.
     */
    public static int backdropColumns = 0;
    public static int bufferWidth = 0;
    public static int bufferTilesX = 0;
}
