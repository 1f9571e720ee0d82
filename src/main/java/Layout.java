/**
 * Play area layout, set by GameScreen.setMenuLayout.
 */
public final class Layout {
    /**
     * Screen x of the view, its width and tile columns in pixels, and the width in world units that
     * the camera steps by.
     */
    public static int offsetX = 0;
    /**
     * Like offsetX these are 0 until setMenuLayout runs, so a view used earlier has no width or
     * columns.
     */
    public static int width = 0;
    public static int columns = 0;
    public static int viewWidth = 0;
}
