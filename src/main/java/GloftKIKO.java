import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 */
public class GloftKIKO extends MIDlet {

    /** Static singleton instance reference. */
    public static GloftKIKO instance;

    /** The game screen created with the MIDlet. */
    public static GameScreen gameScreen;

    public GloftKIKO() {
        // Assigned before GameScreen is built, so instance is already set while that constructor
        // runs.
        instance = this;
        gameScreen = new GameScreen();
    }

    /** MIDP lifecycle: app is started or resumed. */
    public final void startApp() {
        gameScreen.resumeDisplay();
    }

    /** MIDP lifecycle: app is paused. */
    public final void pauseApp() {
        gameScreen.pauseGame();
        // Called only after the game is paused, telling the platform the MIDlet is now paused.
        notifyPaused();
    }

    /** MIDP lifecycle: app is destroyed. */
    public final void destroyApp(boolean unconditional) {
        GameScreen.releaseDisplay();
        notifyDestroyed();
    }
}
