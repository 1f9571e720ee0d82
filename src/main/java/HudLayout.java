/**
 * Cutscene bar and prompt layout, set by GameScreen.setMenuLayout.
 */
public final class HudLayout {
    /**
     * Top bar, bottom panel, prompt label and portrait positions in pixels.
     */
    public static int width = 0;
    /**
     * All start at 0, so anything drawn before setMenuLayout runs is placed at x 0 with no width.
     */
    public static int offsetX = 0;
    public static int panelWidth = 0;
    public static int panelX = 0;
    public static int labelX = 0;
    public static int labelWidth = 0;
    public static int iconX = 0;
}
