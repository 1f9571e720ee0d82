/**
 * The x of the HUD portrait beside a hint, set by GameScreen.setMenuLayout.
 */
public final class Flags {
    /**
     * Static and mutable, so one value is shared across the whole application.
     */
    public static int portraitX = 0;
}
