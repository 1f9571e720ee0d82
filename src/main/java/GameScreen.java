/*
 * Runs the whole game on one full-screen canvas: the constructor starts a worker thread that loads
 * the startup assets, plays the intro, and then repaints about every 83 ms until screenState
 * becomes 0. Each paint calls renderFrame, which turns the key callbacks' bits into this frame's
 * input and then draws whichever of the intro, menu, loading, gameplay, pause or message screens
 * screenState selects. Almost all state is static and shared: asset packs read through openPack
 * and readAsset, per-level tile and entity tables, actor lists, an 8.8 fixed-point camera, a
 * bytecode cutscene interpreter and a small stack of saved screens for menus. Stage loading is
 * spread over successive frames by loadStep in updateLoading. Progress is kept in a three-byte
 * record store entry.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static; the single instance is kept in instance, and only repaintPending
 * lives on the object itself.
 */
public final class GameScreen extends Canvas implements Runnable {
  /**
   * The player last started by playSound; isSoundPlaying and stopSound act only on this player.
   */
  private static Player currentPlayer;
  /**
   * Indexed by the type byte that asset 0 of the sound pack gives for each sound.
   */
  private static final String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf"};
  /**
   * Twenty-two prefetched players filled by loadSounds; a slot stays null when its asset is absent
   * or its player could not be created, and playSound then plays nothing for it.
   */
  private static Player[] players;
  /**
   * Index of the sound held in currentPlayer, or -1; playSound treats indices 0 to 4 as tracks
   * that are not cut off while they play.
   */
  private static int currentSoundIndex = -1;
  /**
   * Advanced only by drawOptionLabels, whose highlight blinks on an 8-frame cycle.
   */
  public static int frameCounter = 0;
  private static GameEngine engine;
  /**
   * Frames of camera shake left; updateCamera counts it down, and shakeVertical picks the axis.
   */
  public static int shakeFrames;
  public static boolean shakeVertical;
  private static long loadingStartTime = 0L;
  /**
   * Set by the constructor; flushRepaint and the other static methods reach the canvas through it.
   */
  private static GameScreen instance;
  public static Random random = new Random();
  public static String appVersion;
  private static String[] creditsText = {
    "© 2005 ACMESOFT.\nMỌI QUYỀN ĐƯỢC BẢO LƯU.\nACMESOFT VÀ LOGO ACMESOFT LÀ THƯƠNG HIỆU CỦA ACMESOFT TẠI HOA KỲ VÀ/HOẶC CÁC QUỐC GIA KHÁC.\n\nPHIM KING KONG CỦA EXAMPLE PICTURES © EXAMPLE PICTURES.\nĐƯỢC CẤP PHÉP BỞI EXAMPLE PICTURES RIGHTS GROUP.\nMỌI QUYỀN ĐƯỢC BẢO LƯU.",
    "THIẾT KẾ TÒA NHÀ EXAMPLE TOWER LÀ THƯƠNG HIỆU CỦA EXAMPLE TOWER HOLDINGS VÀ ĐƯỢC DÙNG THEO GIẤY PHÉP.",
    "CŨNG CÓ TRÊN CONSOLE VÀ PC",
    "WWW.GAME.EXAMPLE"};
  /**
   * Selects what renderFrame draws each frame: 1 intro flash, 2 credit pages, 4 title loading
   * screen, 5 menu, 6 loading, 7 stage splash, 8 gameplay, 9 pause menu, 11 message pages, 13
   * engine screen; runLoop ends when it becomes 0.
   */
  public static int screenState;
  /**
   * Per-screen frame counter; most screens redraw their static parts only while it is 0 or below,
   * so setting it to 0 or -1 forces a full redraw.
   */
  public static int stateFrame;
  public static boolean paused = false;
  public static boolean painting = false;
  public static SpriteSet introSprite;
  public static SpriteSet menuSprite;
  public static SpriteSet loadingSprite;
  public static SpriteSet fontSprite;
  /**
   * Thirty sprite sets, five loaded per loadSpriteStep call; index 29 holds the HUD frames, 28 the
   * loading-screen logo, 27 the portrait frames and 13 the target marker.
   */
  public static SpriteSet[] sprites = new SpriteSet[30];
  /**
   * One tile sprite set for each worldType 0 to 2, and index 3 for the overlay and backdrop
   * modules.
   */
  public static SpriteSet[] stageSprites = new SpriteSet[4];
  /**
   * The actor the camera follows and the HUD reports on; created by loadLevelMap from the entity
   * whose type flags carry bit 0x20000.
   */
  public static Actor hero;
  /**
   * 0 while playing, 1 once an end is requested, 2 after the ending transition has started;
   * updateGame turns 1 into 2.
   */
  public static int endState;
  public static boolean musicEnabled = true;
  // key sequence that unlocks the cheat mode on the main menu
  private static int[] keyMasks;
  /**
   * Position reached in keyMasks; updateMenu advances it on a matching press on page 0 and resets
   * it to 0 on any other press.
   */
  private static int comboIndex;
  private static boolean cheatOn;
  /**
   * Set by pauseGame and showNotify; the next paint forces a full redraw and moves gameplay to the
   * pause menu, and runLoop skips its sleep while it is set.
   */
  private boolean repaintPending;
  /**
   * Index of the level loadLevelData reads; loadLevelStep sets it to step - 1.
   */
  public static int levelIndex = 0;
  public static Graphics screenGraphics;
  /**
   * Up to eight actors that get a marker drawn from sprites[13] while their sequenceFrame is 0.
   */
  public static Actor[] arrowTargets;
  /**
   * Actors on layer 0, capped at 64; updateCamera draws them behind the front tiles.
   */
  public static Actor[] projectiles;
  public static int projectileCount;
  /**
   * All other actors, up to 200; pickups and enemies hold some of the same actors again, so one
   * actor can sit in two lists.
   */
  public static Actor[] entities;
  public static int entityCount;
  public static Actor[] pickups;
  public static int pickupCount;
  public static Actor[] enemies;
  public static int enemyCount;
  public static byte[][] entityData;
  /**
   * Slot counter used while loadLevelMap creates actors: addEntity numbers them 1, 2, 3 in file
   * order. It is -1 outside loading, so actors spawned during play get slot -1.
   */
  public static int entityIndex;
  /**
   * Per level; when it is below the map width the level is drawn from a prerendered backdrop,
   * otherwise through the scrolling tile buffer.
   */
  private static int[] levelRowFlags;
  public static int[] levelWidths;
  public static int[] levelHeights;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Per-level tables for levels 0 to 10; the overlay ones stay null for levels 9 and 10, which
   * loadLevelData gives no overlay.
   */
  public static short[][] overlayIndexTables;
  public static byte[][] overlayMaps;
  public static short[][] tileIndexTables;
  public static byte[][] tileImageIds;
  public static byte[][] tileFlags;
  public static Image[] tileImages;
  public static Image[] overlayImages;
  /**
   * Level whose tables are active, or -1 after restoreLevel has decided the stage must be set up
   * again.
   */
  public static int currentLevel;
  /**
   * Read from levelTable for the current level; picks the tile sprite set, and 2 also means no
   * backdrop and a star field.
   */
  public static int worldType;
  public static int stageNumber;
  /**
   * Stage the checkpoint snapshot belongs to; restoreEntities only applies the snapshot when it
   * equals stageNumber, and -1 makes the next load start fresh.
   */
  public static int lastStageNumber;
  public static int maxStageReached;
  /**
   * Stage offered by the continue item and saved to the record store; -1 hides the item and -2
   * marks all stages done.
   */
  public static int savedStage;
  public static byte[] levelTable;
  public static byte[] entityTable;
  public static byte[] stepTable;
  private static boolean loadedOnce;
  /**
   * Pairs of old tile flags and tile index pushed by setTileFlag and undone by restoreTiles; 32
   * entries hold 16 changes, and undoTop is -1 when empty.
   */
  public static short[] undoStack;
  public static int undoTop;
  /**
   * Cutscene to start once every counted objective is gone, or -1 for none; eventCountdown delays
   * that start and is -1 when idle.
   */
  public static int pendingEvent;
  public static int eventCountdown;
  public static int bounceLeft;
  public static int bounceRight;
  /**
   * When set, updateCameraFollow leaves the follow target where it is.
   */
  public static boolean cameraLocked;
  /**
   * True for every world type except 1: the camera eases after the hero. False gives the
   * screen-by-screen camera.
   */
  public static boolean scrollFollow;
  public static int cameraTargetX;
  public static int cameraTargetY;
  /**
   * Width in pixels of the black side bars, 0 to 32, changed by sideBarSpeed each frame in
   * updateCamera.
   */
  public static int sideBarWidth;
  public static int sideBarSpeed;
  /**
   * Height of the coloured top and bottom edge bars, 0 to 8, changed by edgeBarSpeed.
   */
  public static int edgeBarHeight;
  public static int edgeBarSpeed;
  /**
   * Visible play rectangle on screen, recomputed by computeViewport each camera frame; drawing and
   * tile clipping use it.
   */
  public static int viewX;
  public static int viewY;
  public static int viewW;
  public static int viewH;
  /**
   * Camera offset in map units with 8 fractional bits, stored negated: 0 shows the top-left corner
   * and scrolling right makes it more negative. One map tile is 16 units and 22 screen pixels.
   */
  public static int scrollX;
  public static int scrollY;
  private static int[] starX;
  private static int[] starY;
  private static int[] starSpeed;
  private static byte[] starBig;
  private static boolean starsActive;
  /**
   * Redraw requests: bits 16 and up are the HUD (0x10000 frame and panel, 0x20000, 0x40000 and
   * 0x80000 the three meters), bits 0 and 1 the top and bottom cutscene bars. -1 redraws
   * everything.
   */
  public static int dirtyFlags;
  /**
   * Meter width drawn last, 0 to 31; -1 forces a redraw without a blink. Each timer counts that
   * meter's blink frames.
   */
  public static int hudValueA;
  public static int hudTimerA;
  public static int hudValueB;
  public static int hudTimerB;
  public static int hudValueC;
  public static int hudTimerC;
  /**
   * String index of the message shown in the HUD panel, or -1 for the normal HUD; hudIconFrame is
   * its portrait frame, or -1 for none.
   */
  public static int hudIcon;
  public static int hudIconFrame;
  /**
   * Last camera tile and pixel position seen by updateCameraTiles; -1 in the tile fields forces
   * the whole buffer to be redrawn.
   */
  public static int lastTileY;
  public static int lastTileX;
  public static int lastPosY;
  public static int lastPosX;
  /**
   * A 264 by 264 image that wraps in both directions; its Graphics is shared with the backdrop.
   */
  public static Image tileBuffer;
  public static Graphics tileBufferGraphics;
  private static Image backdropImage;
  private static Graphics backdropGraphics;
  /**
   * HUD effect frame from sprites[29], -1 for none; effectFrames above 1 counts down a timed
   * effect, otherwise it toggles between 0 and 1.
   */
  public static int effectId;
  public static int effectFrames;
  public static int effectTimer;
  /**
   * Minigame value: needle angle for type 1, bar height for type 2, remaining tenths of a second
   * for type 3.
   */
  public static int meterValue;
  public static int steerVelocity;
  public static int steerAccel;
  /**
   * 1 steering needle, 2 hold-up bar, 3 countdown; only read while effectTimer is 0 or above.
   */
  public static int minigameType;
  public static int pendingType;
  /**
   * -1 when no transition runs; otherwise the string or level index the transition screen shows.
   */
  public static int transitionText;
  public static int transitionType;
  /**
   * Starts at 2, or at 5 inside a cutscene, and climbs to 5, drawing closing bars on the way; from
   * 5 the text screen waits for input.
   */
  public static int transitionFrame;
  public static byte[][] entityScripts;
  public static boolean inScript;
  /**
   * Counts down by 2 a frame while the cutscene bars close and reopen, and is 0 once they rest at
   * their normal size. Values of 12 and above mean the screen is still closing.
   */
  public static int fadeStep;
  public static int scriptIndex;
  /**
   * scriptOffset is the first code byte of the loaded script, scriptEndOffset one past its last,
   * scriptLoopOffset where skipping jumps to (negative for none), and scriptPc the next byte to
   * run.
   */
  public static int scriptOffset;
  public static int scriptLoopOffset;
  public static int scriptEndOffset;
  public static int scriptPc;
  public static int scriptExecCount;
  public static int scriptDelay;
  public static boolean scriptLooping;
  public static int cameraScriptX;
  public static int cameraScriptY;
  public static int cameraDestX;
  public static int cameraDestY;
  public static int cameraSteps;
  /**
   * Actors a script controls, addressed by a byte slot; recreated by loadScript and dropped by
   * endCutscene.
   */
  public static Actor[] scriptActors;
  public static int promptIconFrame;
  public static int promptTimer;
  public static int promptIcon;
  /**
   * Checkpoint snapshot from saveEntities: one int array per saved actor, element 0 being its
   * slot.
   */
  public static int[][] savedEntities;
  public static int snapshotCount;
  public static int savedPendingType;
  public static int savedX;
  public static int savedY;
  public static boolean facingLeft;
  public static int savedCommand;
  public static boolean snapshotValid;
  public static int removedCount;
  /**
   * Slots of level-placed actors removed so far; saveEntities copies them to savedRemovedSlots so
   * those actors are not placed again after a checkpoint restart.
   */
  public static int[] removedSlots;
  public static int savedRemovedCount;
  public static int[] savedRemovedSlots;
  public static int menuPage;
  public static int menuCursor;
  public static int menuPrevValue;
  /**
   * Current row of menuTables; element 0 is the title, the last two are the soft-key actions, and
   * the rest are items.
   */
  public static int[] menuItems;
  public static int menuItemCount;
  /**
   * Positive after a selection: counts down while the label blinks and runs menuPendingAction at
   * 1. Negative from -7 up to 0 while the arrows animate in.
   */
  public static int menuTimer;
  public static int menuPendingAction;
  /**
   * menuSlideSteps counts the six frames of a label slide; menuSlideDir is 1 for the previous item
   * and -1 for the next.
   */
  public static int menuSlideSteps;
  public static int menuSlideDir;
  public static int menuLeftX;
  public static int menuRightX;
  public static int menuBlinkFrame;
  private static int[][] menuTables;
  public static boolean vibrateEnabled;
  public static boolean soundEnabled;
  /**
   * Saved screenState, menu page and cursor for up to eight pushed screens; stackDepth is -1 when
   * empty.
   */
  private static int[] stateStack;
  private static int[] stateStackPage;
  private static int[] stateStackCursor;
  private static int stackDepth;
  /**
   * Current loading step; updateLoading runs one step per frame and draws the progress bar as
   * loadStep out of 31.
   */
  public static int loadStep;
  /**
   * True when loading a stage, false when loading back to the title screen.
   */
  public static boolean loadingMode;
  public static boolean showLoadingText;
  /**
   * Credit page in the intro; page offset from selectedIndex on message screens.
   */
  public static int introPhase;
  public static int selectedIndex;
  public static int maxIndex;
  /**
   * 0 static title, 1 bars opening, 2 bars closing, 3 open and idle; read by drawLoadingScreen.
   */
  public static int transitionState;
  public static int transitionFrameCounter;
  public static int fadeTop;
  public static int fadeBottom;
  public static int introTick;
  /**
   * colorBands gives one colour per band of the intro flash; starPoints holds two insets per line
   * for 8 bands of 20 lines.
   */
  public static int[] colorBands;
  public static int[] starPoints;
  /**
   * Input bits from keyToMask: inputNew is written by the key callbacks, and renderFrame copies it
   * into inputHeld each frame and sets inputPressed to the bits that are new since the previous
   * frame.
   */
  public static int inputHeld;
  public static int inputPressed;
  public static int inputNew;
  /**
   * Keys released before any frame saw them held; renderFrame then drops inputNew after one frame,
   * so a short tap is still seen once.
   */
  public static int inputReleased;
  /**
   * Frames during which key presses are ignored; runLoop counts it down.
   */
  public static int inputDelay;
  /**
   * 3 after one tap of the 0x1010 keys and 4 after a second within 500 ms; 5 and 6 the same for
   * the 0x2040 keys.
   */
  public static int keyTapCount;
  public static long lastTapTime;
  /**
   * Fifteen string tables: 0 and 1 from the game data pack, 4 to 14 one per level, and 3 pointed
   * at the current level's table.
   */
  private static byte[][] stringBlobs;
  private static short[][] stringOffsets;

  /**
   * State of the open asset pack: its entry count and offsets, plus either an in-memory copy when
   * cached or a forward-only stream with the index after the last entry read from it.
   */
  public static String packName;
  public static int packCount;
  public static int packLoadedUpTo;
  public static int[] packOffsets;
  public static byte[][] packCache;
  public static InputStream packStream;

  /**
   * Reports only on currentPlayer, so it is false when nothing has been started.
   */
  private static boolean isSoundPlaying() {
    if (currentPlayer != null) {
      return currentPlayer.getState() == Player.STARTED;
    }
    return false;
  }

  /**
   * Any exception from stop is ignored, and the player is kept for later starts.
   */
  private static void stopSound() {
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Expects the sound pack to be open: asset 0 gives one type byte per sound and assets 1 to 22
   * the sound data. Each player is realized and prefetched here so that starting it later has less
   * to do; any failure leaves that slot null.
   */
  private static void loadSounds() {
    players = new Player[22];
    byte[] types = readAsset(0, false);

    for (int index = 0; index < 22; ++index) {
      try {
        byte[] data;
        if ((data = readAsset(1 + index, false)) != null) {
          players[index] = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[types[index]]);
          players[index].realize();
          players[index].prefetch();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Out-of-range indices such as -1 return at once and leave the current sound alone. Otherwise
   * the current sound is stopped and the new one started, unless one of tracks 0 to 4 is still
   * playing.
   */
  public static void playSound(int index) {
    if (soundEnabled && index >= 0 && index < 22) {
      // music tracks (0..4) are not interrupted while playing
      if (currentSoundIndex >= 0 && currentSoundIndex <= 4 && isSoundPlaying()) {
        return;
      }

      // Stopping and clearing first means a failed start leaves currentPlayer null and
      // currentSoundIndex -1, so nothing counts as playing.
      stopSound();
      currentPlayer = null;
      currentSoundIndex = -1;
      if (players[index] != null) {
        try {
          currentPlayer = players[index];
          currentPlayer.start();
          currentSoundIndex = index;
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * instance is set before initEngine and before the thread starts, because the game thread and
   * all static code reach the canvas only through it.
   */
  public GameScreen() {
    this.setFullScreenMode(true);
    instance = this;
    initEngine();
    Display.getDisplay(GloftKIKO.instance).setCurrent(this);
    (new Thread(this)).start();
  }

  /**
   * Pages 0 and 1 show one centred credit text. Page 2 draws the menu picture, with credit texts 2
   * and 3 above and below the centre and string 20 of table 1 at y 166.
   */
  private static void drawIntroText() {
    screenGraphics.setColor(-16777216);
    screenGraphics.fillRect(0, 0, 320, 240);
    fontSprite.colorMode = 0;
    if (introPhase == 2) {
      if (menuSprite != null) {
        menuSprite.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
      }

      // creditsText[introPhase + 0] is index 2 here, since introPhase is 2.
      fontSprite.drawText(screenGraphics, creditsText[introPhase + 0], 160, 74, 33);
      fontSprite.drawText(screenGraphics, creditsText[introPhase + 1], 160, 152, 17);
      fontSprite.drawTextMode(screenGraphics, getString(1, 20), 160, 166, 1);
      return;
    }
    fontSprite.drawText(screenGraphics, creditsText[introPhase], 160, 120, 3);
  }

  /**
   * Stops sound and clears the current displayable; resumeDisplay makes the canvas current again.
   */
  public static void releaseDisplay() {
    stopSound();
    System.gc();
    Display.getDisplay(GloftKIKO.instance).setCurrent(null);
  }

  /**
   * Clearing the input bits as well stops a key that was down when the delay began from counting
   * as a press later.
   */
  public static void setInputDelay(int frames) {
    inputDelay = frames;
    inputHeld = 0;
    inputPressed = 0;
    inputNew = 0;
  }

  /**
   * Draws the first two entries of menuItems as a two-line option box between stripes at y 96 and
   * 144. The chosen line blinks: with frameCounter 0, (0 + 4) % 8 is 4, so colorMode is 1 for
   * frames 0 to 3 and 0 for frames 4 to 7.
   */
  public static void drawOptionLabels(Graphics graphics, boolean firstSelected) {
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(0);
    graphics.fillRect(0, 92, 320, 56);
    drawStripes(96, 144);
    for (int i = 0; i < 2; ++i) {
      fontSprite.colorMode = 0;
      if (i == 0 && firstSelected) {
        fontSprite.colorMode = (frameCounter + 4) % 8 >= 4 ? 1 : 0;
      } else if (i == 1 && !firstSelected) {
        fontSprite.colorMode = (frameCounter + 4) % 8 >= 4 ? 1 : 0;
      }

      fontSprite.drawTextMode(graphics, localize(menuItems[i] & 0xffff), 160, 102 + i * 18, 17);
    }

    ++frameCounter;
  }

  /**
   * serviceRepaints blocks until any pending paint has returned, so the frame's logic and drawing
   * finish before the loop measures the frame time.
   */
  private static void flushRepaint() {
    instance.repaint();
    instance.serviceRepaints();
  }

  /**
   * Opens the startup pack fully cached and keeps shared tables from assets 3 to 6 and the intro,
   * menu, loading and font sprites from assets 0, 1, 9 and 2; unloadAssets then frees the pack.
   * Any exception stops loading silently and leaves the remaining fields unset.
   */
  private static void loadStartupAssets() {
    try {
      SpriteSet.loadCount[0] = 0;
      Actor.lastActor = null;
      System.gc();
      openPack("/d1", true);
      // Assets can be taken in any index order here because this pack is cached.
      SpriteSet.sharedPalettes = readAsset(3, false);
      levelTable = readAsset(4, false);
      entityTable = readAsset(5, false);
      stepTable = readAsset(6, false);
      introSprite = new SpriteSet();
      introSprite.load(readAsset(0, false), 0);
      menuSprite = new SpriteSet();
      menuSprite.load(readAsset(1, false), 0);
      loadingSprite = new SpriteSet();
      loadingSprite.load(readAsset(9, false), 0);
      fontSprite = new SpriteSet();
      fontSprite.load(readAsset(2, false), 0);
      fontSprite.prepare();
      unloadAssets();
    } catch (Exception e) {
    }
  }

  /**
   * Game data pack: asset 0 is a 181-entry table of little-endian shorts stored as Actor.sinTable,
   * and assets 1 to 4 are string tables 0 and 1. Then the sound pack is opened and every sound
   * player is built.
   */
  private static void loadGameAssets() {
    openPack("/d2", true);
    Actor.sinTable = new short[181];
    byte[] table = readAsset(0, false);

    for (int i = 0; i < 181; ++i) {
      Actor.sinTable[i] = readShort(table, i << 1);
    }

    // Each pair is text then offsets; once parsed the cache slots are released, since
    // setStringTables has already stored the text and built the offsets.
    setStringTables(0, readAsset(1, false), readAsset(2, false));
    releaseAsset(1);
    releaseAsset(2);
    setStringTables(1, readAsset(3, false), readAsset(4, false));
    releaseAsset(3);
    releaseAsset(4);
    unloadAssets();
    openPack("/m", true);
    loadSounds();
    unloadAssets();
    System.gc();
  }

  /**
   * Called with steps 0 to 11 on successive frames. The level pack is opened streamed, which only
   * allows forward reads, so levels must be loaded in order 0 to 10; step 11 loads the last level
   * and closes the pack.
   */
  private static void loadLevelStep(int step) {
    if (step == 0) {
      levelIndex = 0;
      overlayMaps = new byte[11][];
      tileImageIds = new byte[11][];
      tileFlags = new byte[11][];
      overlayIndexTables = new short[11][];
      tileIndexTables = new short[11][];
      levelWidths = new int[11];
      levelHeights = new int[11];
      levelRowFlags = new int[11];
      entityData = new byte[11][];
      entityScripts = new byte[11][];
      openPack("/l", false);
    }

    if (step > 0 && step <= 11) {
      levelIndex = step - 1;
      loadLevelData();
    }

    if (step == 11) {
      unloadAssets();
      System.gc();
    }
  }

  /**
   * Reads the save record, sizes the actor lists, clears the undo stack and screen stack, and
   * marks no level as set up (currentLevel -1) so the first stage load sets one up.
   */
  private static void initGameState() {
    loadSaveRecord(false);
    appVersion = GloftKIKO.instance.getAppProperty("MIDlet-Version");
    projectiles = new Actor[64];
    entities = new Actor[200];
    pickups = new Actor[200];
    enemies = new Actor[200];
    removedSlots = new int[200];
    savedRemovedSlots = new int[200];
    undoStack = new short[32];
    undoTop = -1;
    currentLevel = -1;
    resetStateStack();
    levelIndex = 0;
    restoreLevel();
    System.gc();
  }

  /**
   * Turns the key callbacks' bits into this frame's input, then runs the handler for screenState.
   * For example inputHeld 0 and inputNew 0x20 give inputPressed 0x20; on the next frame, with the
   * key still down, inputHeld is 0x20 and inputPressed is 0.
   */
  private static void renderFrame(Graphics graphics) {
    inputPressed = ~inputHeld & inputNew;
    inputHeld = inputNew;
    screenGraphics = graphics;
    setCanvasClip(0, 0, 320, 240);
    switch (screenState) {
      case 1:
        drawIntroFlash();
        break;
      case 2:
        drawIntroText();
        break;
      case 4:
        drawLoadingScreen();
        break;
      case 5:
        updateMenu();
        break;
      case 6:
        updateLoading();
        break;
      case 7:
        drawSplash();
        break;
      case 8:
        updateGame();
        break;
      case 9:
        drawPauseMenu();
        break;
      case 11:
        drawMessageScreen();
        break;
      case 13:
        updateMoreGames();
        break;
      default:
        break;
    }

    // A key released before this frame saw it was kept in inputNew for this one frame; it is
    // cleared now.
    if (inputReleased != 0) {
      inputNew = 0;
    }

    inputReleased = 0;
    screenGraphics = null;
  }

  /**
   * Aims at 83 ms per frame, about 12 frames a second, measured from just before the repaint. When
   * screenState becomes 0 the save record is written and the application is destroyed.
   */
  private static void runLoop() {
    while (screenState != 0) {
      Thread.yield();
      // While paused the loop only yields, so no frames are drawn and no input delay is consumed.
      if (!paused) {
        if (inputDelay > 0) {
          --inputDelay;
        }

        long start = System.currentTimeMillis();
        flushRepaint();
        long elapsed;
        if (!instance.repaintPending && (elapsed = System.currentTimeMillis() - start) < 83L) {
          try {
            Thread.sleep(83L - elapsed);
          } catch (Exception e) {
          }
        }
      }
    }

    loadSaveRecord(true);
    GloftKIKO.instance.destroyApp(true);
  }

  /**
   * Runs on the game thread before the main loop: 168 flash frames at 20 ms, then credit pages of
   * 4 s and 3 s, then a third page of 3 s. Game assets load after the second page and game state
   * after the third, while the last drawn page stays on screen. Ends on menu page 5 and drops the
   * intro-only data.
   */
  private static void playIntroSequence() {
    screenState = 1;
    initStarField();
    waitFrames(168, 20);
    screenState = 2;
    introPhase = 0;
    waitFrames(1, 4000);
    introPhase = 1;
    waitFrames(1, 3000);
    loadGameAssets();
    introPhase = 2;
    waitFrames(1, 3000);
    initGameState();
    stateFrame = 0;
    setMenuLayout(true);
    screenState = 5;
    transitionState = 0;
    // Page 5 is the first menu shown after the intro.
    setMenuPage(5, 1);
    menuSprite = null;
    introSprite = null;
    colorBands = null;
    starPoints = null;
  }

  /**
   * Each frame is due at start + introTick * frameTime, so a slow frame shortens the next sleep
   * instead of pushing the schedule back. With frames 1 and frameTime 4000 it draws once and
   * sleeps until 4 s after start. While paused it spins without counting frames.
   */
  private static void waitFrames(int frames, int frameTime) {
    long start = System.currentTimeMillis();
    introTick = 0;
    while (introTick < frames) {
      Thread.yield();
      if (paused) {
        continue;
      }
      flushRepaint();
      long elapsed = System.currentTimeMillis() - start;
      ++introTick;
      if (elapsed < introTick * frameTime) {
        try {
          Thread.sleep(introTick * frameTime - elapsed);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Gives each known key code its own bit so several keys can be tested with one mask: digits 0 to
   * 9 get bits 1 to 512, star 262144, pound 524288, and the negative codes -1 to -7, -10 and -11
   * the bits from 1024 up. Unknown keys give 0.
   */
  private static int keyToMask(int keyCode) {
    switch (keyCode) {
      case -11:
        return 2097152;
      case -10:
        return 1048576;
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case KEY_POUND:
        return 524288;
      case KEY_STAR:
        return 262144;
      case KEY_NUM0:
        return 1;
      case KEY_NUM1:
        return 2;
      case KEY_NUM2:
        return 4;
      case KEY_NUM3:
        return 8;
      case KEY_NUM4:
        return 16;
      case KEY_NUM5:
        return 32;
      case KEY_NUM6:
        return 64;
      case KEY_NUM7:
        return 128;
      case KEY_NUM8:
        return 256;
      case KEY_NUM9:
        return 512;
      default:
        return 0;
    }
  }

  /**
   * Offsets hold, for each string, the position just after its terminator, so string n runs from
   * offset n-1 (or 0) to offset n minus 1. With offsets 4 and 9, string 0 is bytes 0 to 2 and
   * string 1 bytes 4 to 7. Bytes are decoded with the platform's default encoding; an index
   * outside the table gives an empty string.
   */
  private static String getString(int table, int index) {
    if (index >= 0 && index < stringOffsets[table].length) {
      int start = index == 0 ? 0 : stringOffsets[table][index - 1] & 0xffff;
      int length;
      if ((length = (stringOffsets[table][index] & 0xffff) - start - 1) == 0) {
        return "";
      }
      return new String(stringBlobs[table], start, length);
    }
    return "";
  }

  /**
   * Pushes the current screen and shows strings firstPage to firstPage + pageCount - 1 of table 1,
   * one page at a time; openScreen(25, 5) covers strings 25 to 29.
   */
  private static void openScreen(int firstPage, int pageCount) {
    pushState();
    selectedIndex = firstPage;
    maxIndex = pageCount;
    introPhase = 0;
    screenState = 11;
  }

  /**
   * Redraws the page only when stateFrame is 0 or below. The 0x1010 keys go back a page, 0x12040
   * forward, and 0x8000 closes; stepping before the first or past the last page also pops back to
   * the saved screen, and stateFrame -1 afterwards makes that screen redraw.
   */
  private static void drawMessageScreen() {
    if (stateFrame <= 0) {
      setCanvasClip(0, 0, 320, 240);
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 320, 240);
      fontSprite.colorMode = 0;
      String text = getString(1, selectedIndex + introPhase);
      // String 30 is the first page of openScreen(30, 11).
      if (selectedIndex == 30 && introPhase == 0) {
        // '*' is replaced by the application version
        int marker = text.indexOf("*");
        text = (new StringBuffer()).append(text.substring(0, marker)).append(appVersion).append(text.substring(marker + 1)).toString();
      }

      fontSprite.drawText(screenGraphics, text, 160, 120, 3);
      drawSoftKeys(screenGraphics, 38, 39);
      stateFrame = 1;
    }

    if ((inputPressed & 0x1010) != 0) {
      playSound(-1);
      stateFrame = 0;
      --introPhase;
      if (introPhase < 0) {
        popState();
        stateFrame = -1;
        return;
      }
    } else if ((inputPressed & 0x12040) != 0) {
      playSound(-1);
      ++introPhase;
      stateFrame = 0;
      if (introPhase >= maxIndex) {
        popState();
        stateFrame = -1;
        return;
      }
    } else if ((inputPressed & 0x8000) != 0) {
      stateFrame = 0;
      introPhase = selectedIndex;
      popState();
      stateFrame = -1;
    }
  }

  public final void hideNotify() {
    // The emulator hides the canvas after setting it current a second time (startApp after the
    // constructor) while it stays on screen; only a real hide pauses.
    if (isShown()) {
      return;
    }
    paused = true;
    stopSound();
  }

  /**
   * Drops any previous engine and calls GameEngine.start with fixed arguments; the engine object
   * is only built when its screen opens.
   */
  private static void initEngine() {
    engine = null;
    GameEngine.start("KIKO", true, false, true, true);
  }

  /**
   * Runs right after enterMenu(7), so menuItems is menu page 7 and its entries 2 to 8 supply the
   * label ids 44 to 48, 42 and 43.
   */
  private static void createEngine() {
    String[] codes = new String[]{"ASP2", "PPTT", "RF06"};
    String[] labels = new String[]{localize(menuItems[2]), localize(menuItems[3]), localize(menuItems[4]), localize(menuItems[5]), localize(menuItems[6])};
    engine = new GameEngine(320, 240, GloftKIKO.instance, instance, 3, true, "KIKO", codes, labels, localize(menuItems[7]), localize(menuItems[8]));
  }

  private static void releaseEngine() {
    engine = null;
  }

  /**
   * Centres by the width of the text drawn last: with a text width of 100, x is (320 - 100 - 80)
   * >> 1 = 70. The area is filled with the current colour before the banner is drawn.
   */
  private static void drawBanner(Graphics graphics) {
    if (GameEngine.isReady()) {
      int width = GameEngine.bannerImage.getWidth();
      int height = GameEngine.bannerImage.getHeight();
      graphics.fillRect(320 - SpriteSet.lastTextWidth - 80 >> 1, 205 - height / 2, width, height);
      GameEngine.drawBanner(graphics, 320 - SpriteSet.lastTextWidth - 80 >> 1, 205, 6);
    }
  }

  /**
   * Translates this frame's pressed bits into the engine's key numbers 1 to 6, in priority order.
   * When update reports it is done, the main menu returns with the cursor on entry 3, which is
   * action 4, the item that opened this screen.
   */
  private static void updateMoreGames() {
    int key = 0;
    if ((inputPressed & 0xc020) != 0) {
      key = 1;
    } else if ((inputPressed & 0x10000) != 0) {
      key = 2;
    } else if ((inputPressed & 0x1010) != 0) {
      key = 3;
    } else if ((inputPressed & 0x2040) != 0) {
      key = 4;
    } else if ((inputPressed & 0x404) != 0) {
      key = 5;
    } else if ((inputPressed & 0x900) != 0) {
      key = 6;
    }

    if (engine.update(screenGraphics, key)) {
      // drops the state enterMenu(7) pushed, which nothing else pops
      --stackDepth;
      screenState = 5;
      setMenuPage(0, 3);
      // Sound 0, the menu sound, was stopped when this screen opened.
      playSound(0);
      releaseEngine();
    }
  }

  /**
   * One gameplay frame, in order: cheat keys, the pending event countdown, then either the
   * cutscene, a transition screen, the pause menu or normal play.
   */
  private static void updateGame() {
    if (cheatOn) {
      // 0x80 is the 7 key: refills hero health, and the value at index 14 when the hero is the
      // player actor.
      if ((inputPressed & 0x80) != 0) {
        hero.health = 100;
        if (hero == Actor.playerActor) {
          Actor.playerActor.values[14] = 50;
        }
      }

      // 0x200 is the 9 key: ends any cutscene and reports the level done, moving to the next
      // level, or sending 255 (all done) from level 10.
      if ((inputPressed & 0x200) != 0) {
        endCutscene();
        pendingEvent = -1;
        if (currentLevel < 10) {
          dispatchCommand(255, currentLevel + 1);
        } else {
          dispatchCommand(255, 255);
        }
      }
    }

    // eventCountdown fires on the frame it drops below zero, and only while the hero lives and the
    // level has not ended. If the hero is in mode 1 it is set to 1, which retries two frames
    // later.
    if (eventCountdown >= 0) {
      --eventCountdown;
      if (eventCountdown < 0 && hero.health > 0 && endState == 0) {
        if (hero.mode != 1) {
          startCutscene(pendingEvent, false);
          pendingEvent = -1;
        } else {
          eventCountdown = 1;
        }
      }
    }

    if (inScript) {
      updateCutscene();
      // updateCutscene can end the cutscene itself, and in that case nothing more is drawn this
      // frame.
      if (inScript) {
        updateCamera();
        renderCutsceneBars();
      }
      return;
    }

    // While a transition runs the world is still drawn under it but not updated.
    if (transitionText >= 0) {
      updateCamera();
      renderHud();
      renderTransition();
      return;
    }

    // 0x8000 opens the pause menu; the current screen is pushed so that resuming with popState
    // returns here.
    if (endState == 0 && (inputPressed & 0x8000) != 0) {
      playSound(-1);
      pushState();
      screenState = 9;
      setMenuPage(3, 1);
      stateFrame = -1;
      return;
    }

    // Collisions run first and removed actors are dropped, then the camera target moves, the world
    // and HUD are drawn, and lateUpdate runs last.
    removeDeadEntities();
    // Rechecked after the collision pass, so nothing else happens this frame if that pass left
    // gameplay or started a cutscene.
    if (screenState == 8 && !inScript) {
      updateCameraFollow();
      updateCamera();
      renderHud();
      updateAllEntities();
      // Setting endState 2 at once means the ending transition starts only once; type 1 with
      // string 0 offers a retry.
      if (endState == 1) {
        endState = 2;
        startTransition(1, 0);
      }
    }
  }

  /**
   * Entered with stateFrame -1: the first call raises it to 0, repaints the frozen world, darkens
   * it with diagonal lines two pixels apart, adds black bands and the soft keys, and leaves
   * stateFrame at 1. The item list is drawn once on that frame; the selector and input run every
   * frame.
   */
  private static void drawPauseMenu() {
    ++stateFrame;
    if (stateFrame == 0) {
      dirtyFlags = -1;
      updateCamera();
      if (inScript) {
        renderCutsceneBars();
      } else {
        renderHud();
      }

      setCanvasClip(0, 0, 320, 240);
      screenGraphics.setColor(0);

      // Starting at x -240 lets the 45-degree lines, each spanning 240 pixels across, cover the
      // full 320-pixel width.
      for (int x = -240; x < 320; x += 2) {
        screenGraphics.drawLine(x, 0, x + 240, 240);
      }

      screenGraphics.fillRect(0, 0, 320, 45);
      screenGraphics.fillRect(0, 195, 320, 45);
      drawStripes(45, 195);
      drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
      ++stateFrame;
    }

    setCanvasClip(0, 0, 320, 240);
    if (stateFrame == 1) {
      drawMenuList(screenGraphics, 160, 120);
    }

    drawSelector(screenGraphics, 160, 120);
    handleMenuSelection();
    // Unlike the main menu, the pause menu runs a chosen action at once instead of blinking it for
    // three frames first.
    if (menuTimer > 0) {
      handleMenuAction(menuPendingAction);
      stateFrame = -1;
      menuTimer = 0;
    }
  }

  /**
   * Label 49 means no soft key. Labels 38 and 36 on the right become 39, and 39 on the left
   * becomes 38. The right label is anchored at its bottom-right corner (anchor 40) and the left at
   * its bottom-left (36).
   */
  private static void drawSoftKeys(Graphics graphics, int rightKey, int leftKey) {
    fontSprite.colorMode = 0;
    if (leftKey == 39) {
      leftKey = 38;
    }

    if (rightKey == 38 || rightKey == 36) {
      rightKey = 39;
    }

    if (rightKey != 49) {
      fontSprite.drawTextMode(graphics, getString(0, rightKey), 318, 238, 40);
    }

    if (leftKey != 49) {
      fontSprite.drawTextMode(graphics, getString(0, leftKey), 2, 238, 36);
    }
  }

  /**
   * The new key replaces inputNew rather than adding to it, so only the latest pressed key is
   * seen. Two presses of the same key group less than 500 ms apart move keyTapCount from 3 to 4
   * (or 5 to 6); the time is cleared after a double tap, so a third press starts over.
   */
  public final void keyPressed(int keyCode) {
    if (inputDelay <= 0) {
      inputNew = keyToMask(keyCode);
      // double taps of left and right are tracked in keyTapCount
      if ((inputNew & 0x1010) != 0) {
        long now = System.currentTimeMillis();
        if (keyTapCount == 3 && now - lastTapTime < 500L) {
          keyTapCount = 4;
          lastTapTime = 0L;
        } else {
          keyTapCount = 3;
          lastTapTime = now;
        }
      }

      if ((inputNew & 0x2040) != 0) {
        long now = System.currentTimeMillis();
        if (keyTapCount == 5 && now - lastTapTime < 500L) {
          keyTapCount = 6;
          lastTapTime = 0L;
        } else {
          keyTapCount = 5;
          lastTapTime = now;
        }
      }
    }
  }

  /**
   * If a frame already saw the key held, its bit is simply cleared; otherwise it is marked in
   * inputReleased so renderFrame clears it after one frame has seen the press.
   */
  public final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    if ((inputHeld & mask) != 0) {
      inputNew &= ~mask;
    } else {
      inputReleased |= mask;
    }
  }

  /**
   * Repeats replace inputNew the same way presses do, but are not tracked as taps.
   */
  public final void keyRepeated(int keyCode) {
    if (inputDelay <= 0) {
      inputNew = keyToMask(keyCode);
    }
  }

  /**
   * During loadLevelMap each actor gets the next slot number, and one whose slot was removed
   * before the last checkpoint is left out of every list. Layer 0 actors go to projectiles, up to
   * 64; all others go to entities, up to 200, and also to pickups when bit 0x80000 is set, or to
   * enemies when the type flags are exactly 8388633. Actors past a cap are not listed.
   */
  public static void addEntity(Actor actor) {
    if (entityIndex >= 0) {
      actor.slot = ++entityIndex;

      // entities removed in a saved snapshot are not spawned again
      for (int i = 0; i < savedRemovedCount; ++i) {
        if (actor.slot == savedRemovedSlots[i]) {
          return;
        }
      }
    } else {
      actor.slot = -1;
    }

    if (actor.layer == 0) {
      if (projectileCount < 64) {
        projectiles[projectileCount] = actor;
        ++projectileCount;
      }
      return;
    }

    if (entityCount < 200) {
      entities[entityCount] = actor;
      ++entityCount;
      if ((actor.typeFlags & 0x80000) != 0) {
        pickups[pickupCount] = actor;
        ++pickupCount;
      } else if (actor.typeFlags == 8388633) {
        enemies[enemyCount] = actor;
        ++enemyCount;
      }
    }
  }

  /**
   * Gameplay uses the 242-pixel tall play column. In a cutscene at rest it spans y 22 to 172,
   * between the 22-pixel top bar and the 68-pixel bottom bar, and with a HUD message it stops at y
   * 184, where the message panel begins. On the title screens it is the strip between the two
   * moving stripes, two pixels inside each.
   */
  private static void computeViewport() {
    int x;
    int y;
    int width;
    int height;
    if (screenState != 4 && screenState != 5) {
      x = Layout.offsetX;
      y = 0;
      width = Layout.width;
      height = 242;
      if (inScript && fadeStep == 0) {
        y = 22;
        height = 150;
      }

      if (hudIcon >= 0 && height > 184) {
        height = 184;
      }
    } else {
      x = Layout.offsetX;
      y = fadeTop + 2;
      width = Layout.width;
      height = fadeBottom - fadeTop - 4;
    }

    viewX = x;
    viewY = y;
    viewW = width;
    viewH = height;
  }

  /**
   * Header layout: byte 2 is the count, followed by that many little-endian shorts from byte 3;
   * loadLevelData reads bytes 0 and 1 itself. Null input gives null.
   */
  private static short[] readShortArray(byte[] data) {
    if (data == null) {
      return null;
    }
    int count;
    short[] values = new short[count = data[2] & 0xff];
    int offset = 3;

    for (int i = 0; i < count; ++i) {
      values[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
    }

    return values;
  }

  /**
   * Clips the rectangle to the view and draws the whole tile buffer at imageX, imageY under that
   * clip, so only the wanted part lands on screen. A rectangle fully outside the view draws
   * nothing.
   */
  private static void drawClipped(int x, int y, int width, int height, int imageX, int imageY) {
    if (x < viewX) {
      width = width - viewX + x;
      x = viewX;
    }

    if (y < viewY) {
      height = height - viewY + y;
      y = viewY;
    }

    if (x + width > viewX + viewW) {
      width = viewX + viewW - x;
    }

    if (y + height > viewY + viewH) {
      height = viewY + viewH - y;
    }

    if (width > 0 && height > 0) {
      setCanvasClip(x, y, width, height);
      screenGraphics.drawImage(tileBuffer, imageX, imageY, 0);
    }
  }

  // draws the wrapping tile buffer in four parts
  private static void scrollBackground() {
    // Scroll in map units becomes a pixel offset into the buffer. With scrollX -100 << 8 and a
    // 264-pixel buffer, offsetX is 100 * 22 / 16 = 137: buffer columns 137 to 263 (leftWidth 127)
    // go at the screen's left, and columns 0 to 136 (rightWidth 137) follow them.
    int offsetX = -(scrollX >> 8) * 22 / 16 % GameConstants.bufferWidth;
    int offsetY = -(scrollY >> 8) * 22 / 16 % 264;
    int leftWidth = GameConstants.bufferWidth - offsetX;
    int rightWidth = GameConstants.bufferWidth - leftWidth;
    int topHeight = 264 - offsetY;
    int bottomHeight = 264 - topHeight;
    drawClipped(Layout.offsetX, 0, leftWidth, topHeight, Layout.offsetX - offsetX, 0 - offsetY);
    drawClipped(Layout.offsetX + leftWidth, 0, rightWidth, topHeight, Layout.offsetX + leftWidth, 0 - offsetY);
    drawClipped(Layout.offsetX, 0 + topHeight, leftWidth, bottomHeight, Layout.offsetX - offsetX, 0 + topHeight);
    drawClipped(Layout.offsetX + leftWidth, 0 + topHeight, rightWidth, bottomHeight, Layout.offsetX + leftWidth, 0 + topHeight);
  }

  /**
   * Tiles land in the wrapping buffer at their map position modulo the buffer size. The overlay
   * image goes first; the tile image is skipped once bit 0 of its flags is set, which
   * hideTiles does.
   */
  private static void drawTile(Graphics graphics, int row, int column) {
    // Twelve columns of 22 pixels fill the 264-pixel buffer, so column 12 reuses the place of
    // column 0.
    int x = column * 22 % GameConstants.bufferWidth;
    int y = row * 22 % 264;
    if (overlayMaps[currentLevel] != null) {
      int overlay = overlayMaps[currentLevel][column + row * mapWidth] & 0xff;
      if (overlayImages[overlay] != null) {
        graphics.drawImage(overlayImages[overlay], x, y, 20);
      }
    }

    int index = column + row * mapWidth;
    if ((tileFlags[currentLevel][index] & 1) == 0) {
      int image = tileImageIds[currentLevel][index] & 0xff;
      if (tileImages[image] != null) {
        graphics.drawImage(tileImages[image], x, y, 20);
      }
    }
  }

  /**
   * Redraws the half-open tile range [left, right) by [top, bottom), clamped to the map's right
   * and bottom edges, into the tile buffer.
   */
  private static void redrawTiles(int left, int top, int right, int bottom) {
    if (right > mapWidth) {
      right = mapWidth;
    }

    if (bottom > mapHeight) {
      bottom = mapHeight;
    }

    if (left != right && top != bottom) {
      setBufferClip(0, 0, GameConstants.bufferWidth, 264);

      for (int column = left; column < right; ++column) {
        for (int row = top; row < bottom; ++row) {
          drawTile(tileBufferGraphics, row, column);
        }
      }
    }
  }

  // redraws only the tile rows and columns that scrolled into the buffer
  private static void updateCameraTiles(int x, int y) {
    int tileX = x / 16;
    int tileY = y / 16;
    int previousX = lastPosX / 16;
    int previousY = lastPosY / 16;
    // Still on the same tile: nothing needs redrawing, and only the pixel position is kept for the
    // next direction test.
    if (tileX == lastTileX && tileY == lastTileY) {
      lastTileX = tileX;
      lastTileY = tileY;
      lastPosX = x;
      lastPosY = y;
      return;
    }

    // First use, or a move of a whole buffer width or 12 rows, redraws the full 12 by 12 tile
    // window.
    if (lastTileX == -1 && lastTileY == -1 || Math.abs(tileX - previousX) >= GameConstants.bufferTilesX || Math.abs(tileY - previousY) >= 12) {
      redrawTiles(tileX, tileY, tileX + GameConstants.bufferTilesX, tileY + 12);
    } else {
      // Otherwise one band of columns and one band of rows that came into view are redrawn. Moving
      // right by one tile: minX is previousX and maxX is tileX, so columnStart is previousX + 12
      // and columnEnd previousX + 13, and only the new column previousX + 12 is drawn.
      int minX = x >= lastPosX ? previousX : tileX;
      int minY = y >= lastPosY ? previousY : tileY;
      int maxX = tileX + previousX - minX;
      int maxY = tileY + previousY - minY;
      int columnStart;
      int columnEnd = (columnStart = lastPosX < x ? minX + GameConstants.bufferTilesX : minX) - minX + maxX;
      // Pixel movement without a tile change on this axis still redraws one column next to the
      // edge.
      if (columnStart == columnEnd) {
        if (x > lastPosX) {
          --columnStart;
        } else if (x < lastPosX) {
          ++columnEnd;
        }
      }

      // This works out to the new tile row in each case, so the column band covers the 12 rows now
      // in view.
      int rowStart = lastPosY <= y ? maxY : minY;
      redrawTiles(columnStart, rowStart, columnEnd, rowStart + 12);
      // The row band spans columns maxX to minX + 12 and the rows that entered at the top or
      // bottom edge; an empty band is widened by one row, as with the column band.
      int stripLeft = maxX;
      int stripRight = minX + GameConstants.bufferTilesX;
      int stripTop = lastPosY < y ? minY + 12 : minY;
      int stripBottom = lastPosY < y ? maxY + 12 : maxY;
      if (stripTop == stripBottom) {
        if (y > lastPosY) {
          --stripTop;
        } else if (y < lastPosY) {
          ++stripBottom;
        }
      }

      redrawTiles(stripLeft, stripTop, stripRight, stripBottom);
    }

    lastTileX = tileX;
    lastTileY = tileY;
    lastPosX = x;
    lastPosY = y;
  }

  /**
   * Records the old flags and index on the undo stack, then replaces bits 1 to 3 (the type read by
   * getTileType) with flag and keeps the other bits. restoreTiles puts the old flags back when
   * play restarts through applyFlags(8).
   */
  public static void setTileFlag(int x, int y, int flag) {
    int index = x + y * mapWidth;
    undoStack[++undoTop] = (short) tileFlags[currentLevel][index];
    undoStack[++undoTop] = (short) index;
    tileFlags[currentLevel][index] &= 0xf1;
    tileFlags[currentLevel][index] |= flag;
  }

  /**
   * Each record is a count byte followed by that many little-endian signed shorts: type id, x, y
   * and up to 14 parameters. Positions are given in 22-pixel units and converted to 16-unit map
   * units, so x 220 becomes 160. With markersOnly, only entries with type flags 4194325 are
   * created. Afterwards the checkpoint snapshot is applied and the saved command replayed.
   */
  private static void loadLevelMap(boolean markersOnly) {
    entityIndex = 0;
    int offset = 0;
    byte[] data;
    if ((data = entityData[currentLevel]) == null) {
      return;
    }

    int[] fields = new int[17];
    int[] params = new int[14];

    while (offset < data.length) {
      for (int i = 0; i < 17; ++i) {
        fields[i] = 0;
      }

      int fieldCount = data[offset++] & 0xff;

      for (int i = 0; i < fieldCount; ++i) {
        fields[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
      }

      int typeId = fields[0];
      int x = fields[1] * 16 / 22;
      int y = fields[2] * 16 / 22;

      for (int i = 0; i < 14; ++i) {
        params[i] = fields[i + 3];
      }

      int entry;
      // entityTable holds 37 entries of 4 bytes: byte 0 is matched against the type id, the low
      // three bytes form the type flags and byte 3 the variant. An unknown id is skipped.
      for (entry = 0; entry < 148 && typeId != (entityTable[entry] & 0xff); entry += 4) {
      }

      if (entry < 148) {
        int typeFlags = readInt(entityTable, entry) & 0xffffff;
        byte variant = entityTable[entry + 3];
        if (markersOnly && typeFlags != 4194325) {
          continue;
        }

        // The hero starts at the checkpoint when one is saved, otherwise at its placed position
        // and facing, and the camera jumps straight to it; lastTileX -1 forces a full buffer
        // redraw.
        if ((typeFlags & 0x20000) != 0) {
          if (savedX == -1 && savedY == -1) {
            savedX = x << 8;
            savedY = y << 8;
            facingLeft = params[0] != 0;
          }

          hero = new Actor(typeFlags, variant, 0, 0, null);
          hero.placeAt(savedX, savedY, facingLeft);
          updateCameraFollow();
          scrollX = cameraTargetX;
          scrollY = cameraTargetY;
          lastTileX = -1;
          lastTileY = -1;
          continue;
        }

        // This type is placed beside the hero's start instead of at its own position: 16 units to
        // the right when facing left, to the left otherwise.
        if (typeFlags == 327683) {
          x = (savedX >> 8) - (facingLeft ? -16 : 16);
          y = savedY >> 8;
        }

        new Actor(typeFlags, variant, x, y, params);
      }
    }

    // From here on addEntity gives new actors slot -1.
    entityIndex = -1;
    Actor.setLimit(worldType == 2 ? 256 : 5);
    restoreEntities();
    if (savedCommand != 0 && !markersOnly) {
      dispatchCommand(savedCommand, 1);
    }

    System.gc();
  }

  /**
   * Draws the visible tiles straight to the screen. The start is shifted by the sub-tile offset: x
   * 20 gives 20 * 22 / 16 = 27 pixels and 27 % 22 = 5, so drawing starts 5 pixels to the left at
   * tile column 1. An extra column or row is drawn when the position is not tile aligned.
   */
  private static void drawTilesAt(int x, int y) {
    setCanvasClip(viewX, viewY, viewW, viewH);
    int startX = Layout.offsetX - x * 22 / 16 % 22;
    int startY = 0 - y * 22 / 16 % 22;
    int tileX = x / 16;
    int tileY = y / 16;
    int columns = Layout.columns;
    int rows = 11;
    if (x % 16 != 0) {
      ++columns;
    }

    if (y % 16 != 0) {
      ++rows;
    }

    for (int row = 0; row < rows; ++row) {
      int index = tileX + (tileY + row) * mapWidth;
      int drawY = startY + row * 22;

      for (int column = 0; column < columns; ++column) {
        int drawX = startX + column * 22;
        int image;
        // In buffer mode only tiles with flag bit 0 are drawn here, the ones drawTile leaves out
        // of the buffer; in backdrop mode every tile is drawn.
        if (levelRowFlags[currentLevel] >= mapWidth && (tileFlags[currentLevel][index] & 1) == 0) {
          image = -1;
        } else {
          image = tileImageIds[currentLevel][index] & 0xff;
        }

        if (image >= 0 && tileImages[image] != null) {
          screenGraphics.drawImage(tileImages[image], drawX, drawY, 20);
        }

        ++index;
      }
    }
  }

  /**
   * World type 2 draws stars instead of a backdrop.
   */
  private static void drawBackdrop(Graphics graphics) {
    if (worldType != 2) {
      graphics.drawImage(backdropImage, Layout.offsetX, 0, 20);
    }
  }

  /**
   * Value 255 means every stage is done: savedStage -2 hides the continue item through
   * updateContinueItem. Stages after levels 2 and 4 go straight to loading without the result text.
   * Progress is saved in both cases.
   */
  private static void handleLevelResult(int stage) {
    if (stage == 255) {
      startTransition(3, 18);
      savedStage = -2;
      playSound(4);
    } else {
      if (currentLevel != 2 && currentLevel != 4) {
        startTransition(5, currentLevel);
        playSound(3);
      } else {
        // These levels skip the result text and load the next stage directly, with the same steps
        // finishTransition takes for type 5.
        screenState = 6;
        loadStep = 0;
        stateFrame = 0;
        loadingMode = true;
      }

      // lastStageNumber -1 drops the checkpoint, so the next stage starts fresh.
      stageNumber = stage;
      lastStageNumber = -1;
      if (maxStageReached < stage) {
        maxStageReached = stage;
      }
    }

    loadSaveRecord(true);
  }

  /**
   * sideBarWidth (0..32) and edgeBarHeight (0..8) move 4 a frame in updateCamera, so the side
   * bars open fully in 8 frames.
   */
  public static void beginSlideX() {
    sideBarSpeed = 4;
  }

  public static void beginSlideY() {
    edgeBarSpeed = 4;
    // Also clears any HUD effect.
    effectId = -1;
  }

  public static void endSlideX() {
    sideBarSpeed = -4;
    edgeBarSpeed = -4;
  }

  public static void endSlideY() {
    edgeBarSpeed = -4;
  }

  /**
   * x and y are map positions in 8.8 fixed point, width and height in map units; a 40-unit width
   * covers 2 tiles, since partial tiles are dropped. Setting bit 0 makes drawTile leave these
   * tiles out of the tile buffer.
   */
  public static void hideTiles(int x, int y, int width, int height) {
    int tileX = (x >> 8) / 16;
    int tileY = (y >> 8) / 16;
    int columns = width / 16;
    int rows = height / 16;

    for (int row = 0; row < rows; ++row) {
      int index = tileX + (tileY + row) * mapWidth;

      for (int column = 0; column < columns; ++column) {
        tileFlags[currentLevel][index] |= 1;
        ++index;
      }
    }
  }

  /**
   * Bits 1 to 3 of the tile flags give 0 to 7; -1 outside the map.
   */
  public static int getTileType(int x, int y) {
    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
      int index = x + y * mapWidth;
      return (tileFlags[currentLevel][index] & 0xf) >> 1;
    }
    return -1;
  }

  /**
   * Returns the first listed actor with that id, or null.
   */
  public static Actor findEntityById(int id) {
    for (int i = 0; i < entityCount; ++i) {
      if (entities[i].id == id) {
        return entities[i];
      }
    }

    return null;
  }

  /**
   * Called once a frame while a minigame runs; true reports that the needle hit its limit (type 1)
   * or the bar emptied (type 2).
   */
  public static boolean updateMinigame() {
    switch (minigameType) {
      case 1:
        // Type 1: presses nudge the velocity by 512, clamped to ±1024 and damped by an eighth each
        // frame. The acceleration grows by 1/24 of itself, so the needle drifts away from centre
        // unless pushed back, and an acceleration that comes out as 0 is set to 64.
        if ((inputPressed & 0x1010) != 0) {
          steerVelocity -= 512;
        }

        if ((inputPressed & 0x2040) != 0) {
          steerVelocity += 512;
        }

        if (Math.abs(steerVelocity) > 1024) {
          if (steerVelocity < 0) {
            steerVelocity = -1024;
          } else {
            steerVelocity = 1024;
          }
        }

        steerVelocity -= steerVelocity / 8;
        steerAccel = steerAccel + steerAccel / 24 + steerVelocity / 4;
        if (steerAccel > 1024) {
          steerAccel = 1024;
        } else if (steerAccel < -1024) {
          steerAccel = -1024;
        } else if (steerAccel == 0) {
          steerAccel = 64;
        }

        meterValue += steerAccel >> 8;
        // Past ±60 the needle is held at the limit, its push is cleared and effectTimer loses one.
        if (Math.abs(meterValue) > 60) {
          if (meterValue < 0) {
            meterValue = -60;
          } else {
            meterValue = 60;
          }

          steerAccel = 0;
          --effectTimer;
          return true;
        }
        break;
      // Type 2: while below 50 the value sinks by one a frame and each 0x4020 press adds 6, up to
      // 50. From 25 with no presses it reaches 0 after 25 frames, which ends the minigame with
      // effectTimer -1. At 50 it stays put, and renderHud then counts effectTimer down.
      case 2:
        if (meterValue < 50) {
          queueEffect(1);
        }

        if ((inputPressed & 0x4020) != 0) {
          if (meterValue < 49) {
            meterValue += 6;
          }

          if (meterValue > 50) {
            meterValue = 50;
          }
          break;
        }

        if (meterValue < 50 && meterValue > 0) {
          --meterValue;
        }

        if (meterValue == 0) {
          effectTimer = -1;
          return true;
        }
        break;
      default:
        break;
    }

    return false;
  }

  /**
   * Draws the HUD over the play area. A meter is redrawn only when its width changed or its blink
   * runs, as tracked in dirtyFlags. Effects and minigame graphics advance only when advance is
   * true, so they freeze under the pause menu and during transitions.
   */
  private static void renderHud() {
    boolean isMainHero = hero == Actor.mainHero;
    boolean hasPartner = Actor.partnerActor != null;
    boolean hasTarget = Actor.targetActor != null;
    boolean advance = screenState != 9 && transitionText < 0;
    int leftIcon = 0;
    int rightIcon = -1;
    if (isMainHero) {
      leftIcon = 2;
      if (hasPartner) {
        rightIcon = 3;
      }
    } else if (hasTarget) {
      rightIcon = 1;
    }

    // A changed width restarts the blink at 6, or at 5 when the old count was odd, except on the
    // first draw after a reset, when the stored value is -1.
    int barA = scaleToRange(hero.health, 100);
    if (hudValueA != barA) {
      dirtyFlags |= 0x20000;
      if (hudValueA >= 0) {
        hudTimerA = 6 - (hudTimerA & 1);
      }
    }

    if (hudTimerA > 0) {
      --hudTimerA;
      dirtyFlags |= 0x20000;
    }

    int barB;
    if (isMainHero) {
      if (hasPartner) {
        barB = scaleToRange(Actor.partnerActor.health, 100);
      } else {
        barB = 0;
      }
    } else {
      barB = scaleToRange(hero.values[14], 50);
    }

    if (hudValueB != barB) {
      dirtyFlags |= 0x40000;
      if (hudValueB >= 0) {
        hudTimerB = 6 - (hudTimerB & 1);
      }
    }

    if (hudTimerB > 0) {
      --hudTimerB;
      dirtyFlags |= 0x40000;
    }

    int barC = 0;
    if (!isMainHero && hasTarget) {
      // The target's bar is scaled against 500 health on level 5 and 700 elsewhere.
      barC = scaleToRange(Actor.targetActor.health, currentLevel == 5 ? 500 : 700);
    }

    if (hudValueC != barC) {
      dirtyFlags |= 0x80000;
      if (hudValueC >= 0) {
        hudTimerC = 6 - (hudTimerC & 1);
      }
    }

    if (hudTimerC > 0) {
      --hudTimerC;
      dirtyFlags |= 0x80000;
    }

    setCanvasClip(0, 0, 320, 240);
    SpriteSet hudSprite = sprites[29];
    if (effectId >= 0) {
      // A timed effect shows its frame until effectFrames drops to 1; otherwise effectFrames
      // alternates between 0 and 1 as the drawn frame variant.
      if (effectFrames > 1) {
        hudSprite.drawFrame(screenGraphics, effectId, 160, 240, 0, 0, 0);

        if (advance) {
          --effectFrames;
          if (effectFrames == 1) {
            effectId = -1;
          }
        }
      } else {
        int frame = effectId;
        // Frame 1 is replaced by frame 2 or 0 depending on whether the hero stands left or right
        // of the target.
        if (hasTarget && frame == 1 && hero.values[23] > 0 && hero.values[23] < 4 && hero.values[16] != 1) {
          if (hero.posX < Actor.targetActor.posX) {
            frame = 2;
          } else {
            frame = 0;
          }
        }

        hudSprite.drawFrameEx(screenGraphics, frame, effectFrames, 160, 240, 0, 0, 0);
        if (advance) {
          effectFrames = 1 - effectFrames;
        }
      }
    }

    if (effectTimer >= 0) {
      switch (minigameType) {
        case 1:
          if (effectTimer < 6 && advance) {
            --effectTimer;
          }

          // Odd effectTimer values hide the gauge, so its last frames blink. The needle is three
          // lines one degree apart, 45 pixels long, at angle meterValue - 90; its colour moves
          // from (128, 255, 0) at the centre to about (212, 89, 42) at ±60.
          if ((effectTimer & 1) == 0) {
            hudSprite.drawFrame(screenGraphics, 16, 160, 232, 0, 0, 0);
            screenGraphics.setColor(128 + Math.abs(meterValue) * 127 / 90, 255 - Math.abs(meterValue) * 250 / 90,
                Math.abs(meterValue) * 64 / 90);
            screenGraphics.drawLine(160, 232, 160 + (Actor.sin(meterValue - 90) * 45 >> 8), 232 + (Actor.cos(meterValue - 90) * 45 >> 8));
            screenGraphics.drawLine(160, 232, 160 + (Actor.sin(meterValue - 90 - 1) * 45 >> 8), 232 + (Actor.cos(meterValue - 90 - 1) * 45 >> 8));
            screenGraphics.drawLine(160, 232, 160 + (Actor.sin(meterValue - 90 + 1) * 45 >> 8), 232 + (Actor.cos(meterValue - 90 + 1) * 45 >> 8));
          }
          break;
        case 2:
          // The bar grows upward from y 213 by meterValue pixels, blending between two colours by
          // meterValue out of 50.
          hudSprite.drawFrame(screenGraphics, 17, 160, 212, 0, 0, 0);
          if (meterValue == 50 && advance) {
            --effectTimer;
          }

          if ((effectTimer & 1) == 0) {
            screenGraphics.setColor(SpriteSet.blendColor(16711680, 255, meterValue, 50));
            screenGraphics.fillRect(158, 213 - meterValue, 6, meterValue);
          }
          break;
        case 3: {
          // countdown timer in tenths of a second
          screenGraphics.setColor(0);
          screenGraphics.fillRect(145, 0, 30, 12);
          fontSprite.colorMode = 0;
          // meterValue counts tenths of a second: 300 reads 00:30, and 95 reads 00:09 because
          // values under 100 get a zero before the seconds.
          String minutes = (new StringBuffer()).append("0").append(meterValue / 600).append(":").toString();
          if (meterValue < 100) {
            minutes = (new StringBuffer()).append(minutes).append("0").toString();
          }

          String time = (new StringBuffer()).append(minutes).append(meterValue % 600 / 10).toString();
          if ((effectTimer & 1) == 0) {
            fontSprite.drawTextMode(screenGraphics, time, 160, 1, 17);
          }

          if (meterValue > 0) {
            if (advance) {
              --meterValue;
            }
            break;
          }

          // At zero the display blinks while effectTimer counts down; when it reaches 0 the level
          // ends with message 1.
          if (advance) {
            --effectTimer;
            if (effectTimer == 0) {
              endState = 2;
              startTransition(1, 1);
            }
          }
          break;
        }
        default:
          break;
      }
    }

    // 0x10000 also blanks the margins beside the play column.
    if ((dirtyFlags & 0x10000) != 0) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, viewY, viewX, viewH);
      screenGraphics.fillRect(viewX + viewW, viewY, 320 - (viewX + viewW), viewH);
    }

    // With a message, the bottom 56 pixels become a panel with the text, plus a portrait when
    // hudIconFrame is set; the meters are not drawn.
    if (hudIcon >= 0) {
      if ((dirtyFlags & 0x10000) != 0 || effectTimer >= 0) {
        screenGraphics.setColor(2826511);
        screenGraphics.fillRect(0, 184, 320, 56);
        screenGraphics.setColor(6112796);
        screenGraphics.drawLine(0, 185, 320, 185);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(0, 184, 320, 184);
        fontSprite.colorMode = 0;
        if (hudIconFrame >= 0) {
          screenGraphics.setColor(-8076544);
          screenGraphics.drawRect(Flags.portraitX - 1, 190, 34, 42);
          setCanvasClip(Flags.portraitX, 191, 33, 41);
          sprites[27].drawFrame(screenGraphics, hudIconFrame, Flags.portraitX, 191, 0, 0, 0);
          setCanvasClip(0, 0, 320, 240);
          fontSprite.drawText(screenGraphics, getString(3, hudIcon), 182, 212, 3);
        } else {
          fontSprite.drawText(screenGraphics, getString(3, hudIcon), 160, 212, 3);
        }

        drawSoftKeys(screenGraphics, 49, 37);
      }
    } else {
      if ((dirtyFlags & 0x10000) != 0) {
        hudSprite.drawFrame(screenGraphics, leftIcon, 0, 229, 0, 0, 0);
        if (rightIcon >= 0) {
          hudSprite.drawFrame(screenGraphics, rightIcon, 320, 229, 0, 0, 0);
        }

        drawSoftKeys(screenGraphics, 49, 37);
      }

      if ((dirtyFlags & 0x20000) != 0) {
        if (isMainHero) {
          drawMeter(3, 224, 0, barA, hudTimerA);
        } else {
          drawMeter(3, 216, 0, barA, hudTimerA);
        }

        hudValueA = barA;
      }

      if ((dirtyFlags & 0x40000) != 0) {
        if (isMainHero) {
          if (hasPartner) {
            drawMeter(285, 224, 0, barB, hudTimerB);
          }
        } else {
          drawMeter(3, 224, 1, barB, hudTimerB);
        }

        hudValueB = barB;
      }

      if ((dirtyFlags & 0x80000) != 0) {
        if (hasTarget) {
          drawMeter(285, 224, 2, barC, hudTimerC);
        }

        hudValueC = barC;
      }
    }

    // Clears the HUD bits but keeps the low half, which renderCutsceneBars uses.
    dirtyFlags &= 0xffff;
  }

  /**
   * Draws a meter 32 pixels wide and 3 tall: filled in the style's colours up to x + value, the
   * rest in its empty colours. On odd blink counts the filled part is drawn light instead.
   */
  private static void drawMeter(int x, int y, int style, int value, int blink) {
    int edgeColor;
    int centerColor;
    int emptyColor;
    int emptyCenterColor;
    switch (style) {
      case 1:
        edgeColor = 28592;
        centerColor = 41215;
        emptyColor = 470582;
        emptyCenterColor = 538432;
        break;
      case 2:
        edgeColor = 7078145;
        centerColor = 12058624;
        emptyColor = 4002308;
        emptyCenterColor = 5838342;
        break;
      default:
        edgeColor = 9699584;
        centerColor = 16711680;
        emptyColor = 5838342;
        emptyCenterColor = 6691335;
        break;
    }

    if (value > 0) {
      screenGraphics.setColor(edgeColor);
      screenGraphics.drawLine(x, y, x + value, y);
      screenGraphics.drawLine(x, y + 2, x + value, y + 2);
      screenGraphics.setColor(centerColor);
      screenGraphics.drawLine(x, y + 1, x + value, y + 1);
    }

    if (value < 31) {
      screenGraphics.setColor(emptyColor);
      screenGraphics.fillRect(x + value, y, 31 - value + 1, 3);
      screenGraphics.setColor(emptyCenterColor);
      screenGraphics.drawLine(x + value, y + 1, x + 31, y + 1);
    }

    if ((blink & 1) == 1) {
      screenGraphics.setColor(13421772);
      screenGraphics.drawLine(x, y, x + value, y);
      screenGraphics.drawLine(x, y + 2, x + value, y + 2);
      screenGraphics.setColor(16777215);
      screenGraphics.drawLine(x, y + 1, x + value, y + 1);
    }
  }

  /**
   * A new id only replaces the current one when no timed effect is running. Ids above 4 become
   * 8-frame timed effects; ids 0 to 4 keep the alternating mode.
   */
  public static void queueEffect(int effect) {
    if (effectFrames <= 1) {
      effectId = effect;
    }

    if (effect > 4) {
      effectFrames = 8;
    }
  }

  /**
   * Sets the starting values for each type; effectTimer counts down the gauge's life in renderHud
   * and updateMinigame. Type 3 starts at 300 tenths, 30 seconds.
   */
  public static void startMinigame(int type, int timer) {
    minigameType = type;
    effectTimer = timer;
    switch (minigameType) {
      case 1:
        meterValue = 0;
        steerVelocity = 0;
        steerAccel = 256;
        return;
      case 2:
        meterValue = 25;
        steerVelocity = 1;
        return;
      case 3:
        meterValue = 300;
        break;
      default:
        break;
    }
  }

  /**
   * ORing 0xffff0000 marks every HUD part for redraw.
   */
  public static void setHudIcon(int icon, int frame) {
    hudIcon = icon;
    hudIconFrame = frame;
    dirtyFlags |= 0xffff0000;
  }

  public static void clearHudIcon() {
    hudIcon = -1;
    hudIconFrame = -1;
    dirtyFlags |= 0xffff0000;
  }

  // maps value / max onto a 0..31 meter width
  private static int scaleToRange(int value, int max) {
    // Zero stays empty, and any other value shows at least one pixel. 50 of 100 gives 50 * 31 /
    // 100 = 15; 1 of 700 gives 0, raised to 1.
    if (value == 0) {
      return 0;
    }
    int scaled;
    if ((scaled = value * 31 / max) <= 0) {
      scaled = 1;
    }

    if (scaled > 31) {
      scaled = 31;
    }

    return scaled;
  }

  /**
   * Loading steps 26 to 29. Step 26 makes the level current and points string table 3 at its
   * strings (table 4 + level), step 27 reads its world type, step 28 builds the tile images from
   * that world's sprite set, and step 29 prerenders the backdrop or loads the overlay images for
   * levels 0 to 8.
   */
  private static void setupStageStep(int level, int step) {
    switch (step) {
      case 26:
        currentLevel = level;
        stringBlobs[3] = stringBlobs[3 + currentLevel + 1];
        stringOffsets[3] = stringOffsets[3 + currentLevel + 1];
        scrollX = 0;
        scrollY = 0;
        mapWidth = levelWidths[currentLevel];
        mapHeight = levelHeights[currentLevel];
        return;
      case 27:
        readLevelType();
        return;
      case 28: {
        String path = (new StringBuffer()).append("/t").append(worldType).toString();
        scrollFollow = worldType != 1;
        tileImages = loadImages(path, tileIndexTables[currentLevel], 0);
        return;
      }
      case 29:
        if (levelRowFlags[currentLevel] < mapWidth) {
          prerenderBackdrop(currentLevel == 2 ? 1 : 0);
          return;
        }

        if (currentLevel < 9) {
          overlayImages = loadImages("/ts", overlayIndexTables[currentLevel], currentLevel == 2 ? 1 : 0);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Steps 0 to 5 each load five sprite sets from the sprite pack, which is opened cached at step 0
   * and closed after step 5; each set uses a 4-byte stepTable entry, 20 bytes per step. Step 6
   * prerenders sets 0 and 7 and loads world 0's tile set, step 7 worlds 1 and 2, step 8 the
   * overlay set. Exceptions end the step silently.
   */
  private static void loadSpriteStep(int step) {
    try {
      if (step < 6) {
        if (step == 0) {
          openPack("/s", true);
        }

        int sprite = step * 5;
        int entry = 20 * step;
        while (sprite < 5 * (step + 1)) {
          sprites[sprite] = new SpriteSet();
          sprites[sprite].load(readAsset(stepTable[entry + 1], false), 0);
          // Byte 2 is a frame count: frame 0 gets no data and frames 1 onward come from the assets
          // after the main one, so main asset 10 with a count of 3 loads frames 1 and 2 from
          // assets 11 and 12.
          if (stepTable[entry + 2] > 0) {
            sprites[sprite].setFrameData(0, null);

            for (int frame = 1; frame < stepTable[entry + 2]; ++frame) {
              byte[] data = readAsset(stepTable[entry + 2 - 1] + frame, false);
              sprites[sprite].setFrameData(frame, data);
            }
          }

          releaseAsset(stepTable[entry + 1]);
          ++sprite;
          entry += 4;
        }

        if (step == 5) {
          unloadAssets();
        }
      } else {
        if (step == 6) {
          sprites[13].frameRects[0][0] = 32767;
          sprites[0].prerenderFrames(0, 0, -1, -1);
          // The prerendered frames stay, while the source images, pixels and frame rectangles are
          // dropped to free memory.
          sprites[0].imageCache = null;
          sprites[0].pixelCache = null;
          sprites[0].frameRects = null;
          sprites[7].prerenderFrames(0, 0, -1, -1);
          sprites[7].imageCache = null;
          sprites[7].pixelCache = null;
          sprites[7].frameRects = null;
        }

        if (step == 6) {
          openPack("/t0", true);
          stageSprites[0] = new SpriteSet();
          stageSprites[0].load(readAsset(0, false), 0);
          unloadAssets();
        }

        if (step == 7) {
          openPack("/t1", true);
          stageSprites[1] = new SpriteSet();
          stageSprites[1].load(readAsset(0, false), 0);
          unloadAssets();
        }

        if (step == 7) {
          openPack("/t2", true);
          stageSprites[2] = new SpriteSet();
          stageSprites[2].load(readAsset(0, false), 0);
          unloadAssets();
        }

        if (step == 8) {
          openPack("/ts", true);
          stageSprites[3] = new SpriteSet();
          stageSprites[3].load(readAsset(0, false), 0);
          unloadAssets();
        }
      }
    } catch (Exception e) {
    }
  }

  // each level occupies nine consecutive entries of the level pack
  private static void loadLevelData() {
    // Reads assets base to base + 8 in increasing order, which the streamed level pack requires;
    // an out-of-order read would return null. Levels 9 and 10 read no overlay map, leaving their
    // overlay tables null.
    int base = levelIndex * 9;
    byte[] overlayHeader = readAsset(0 + base, false);
    byte[] tileHeader = readAsset(1 + base, false);
    if (levelIndex < 9) {
      overlayMaps[levelIndex] = readAsset(2 + base, true);
      levelRowFlags[levelIndex] = overlayHeader[0] & 0xff;
    }

    tileImageIds[levelIndex] = readAsset(3 + base, true);
    tileFlags[levelIndex] = readAsset(4 + base, true);
    levelWidths[levelIndex] = tileHeader[0] & 0xff;
    levelHeights[levelIndex] = tileHeader[1] & 0xff;
    if (levelIndex < 9) {
      overlayIndexTables[levelIndex] = readShortArray(overlayHeader);
    }

    tileIndexTables[levelIndex] = readShortArray(tileHeader);
    System.gc();
    entityData[levelIndex] = readAsset(5 + base, true);
    entityScripts[levelIndex] = readAsset(6 + base, true);
    // String tables 4..14 hold one table per level. setupStageStep later points table 3 at the
    // current level's table.
    setStringTables(3 + levelIndex + 1, readAsset(7 + base, false), readAsset(8 + base, false));
    scrollX = 0;
    scrollY = 0;
  }

  /**
   * levelTable holds, per level, a world-type byte, a length byte, then that many bytes. With a
   * level 0 length of 3, level 1 starts at offset 5.
   */
  private static void readLevelType() {
    int offset = 0;
    int level = 0;

    while (level++ < currentLevel) {
      offset += 2 + levelTable[offset + 1];
    }

    worldType = levelTable[offset];
  }

  /**
   * Builds one image per frame index from the world's tile set, or from set 3 for the overlay
   * path; negative indices stay null and drawTile skips them. An exception returns a partly filled
   * array, or null if it came before the array was made.
   */
  private static Image[] loadImages(String path, short[] frames, int colorMode) {
    Image[] images = null;

    try {
      SpriteSet source;
      if (path.equals("/ts")) {
        source = stageSprites[3];
      } else {
        source = stageSprites[worldType];
      }

      images = new Image[frames.length];
      source.colorMode = colorMode;

      for (int i = 0; i < frames.length; ++i) {
        if (frames[i] >= 0) {
          images[i] = source.getImage(frames[i]);
        }
      }
    } catch (Exception e) {
    }

    System.gc();
    return images;
  }

  /**
   * Draws the 11 by 11 overlay modules once into the shared 264-pixel image, which then serves as
   * the backdrop for the whole level; world type 2 draws none.
   */
  private static void prerenderBackdrop(int colorMode) {
    if (worldType != 2) {
      SpriteSet tiles = stageSprites[3];
      tiles.colorMode = colorMode;
      setGraphicsClip(backdropGraphics, 0, 0, GameConstants.bufferWidth, 264);

      for (int column = 0; column < GameConstants.backdropColumns; ++column) {
        for (int row = 0; row < 11; ++row) {
          int tile = overlayMaps[currentLevel][column + row * GameConstants.backdropColumns] & 0xff;
          tiles.drawModule(backdropGraphics, overlayIndexTables[currentLevel][tile], column * 22, row * 22, 0);
        }
      }

      System.gc();
    }
  }

  /**
   * Starting at frame 2 shows three frames of closing bars; inside a cutscene it starts at 5,
   * straight on the text. The side bars, HUD effect and input are cleared, with a 10-frame input
   * delay so a held key does not dismiss the text at once.
   */
  public static void startTransition(int type, int target) {
    transitionText = target;
    transitionType = type;
    transitionFrame = 2;
    dirtyFlags |= 0xffff0000;
    if (inScript) {
      transitionFrame = 5;
    }

    sideBarSpeed = 0;
    sideBarWidth = 0;
    effectId = -1;
    setInputDelay(10);
  }

  /**
   * Types 3 and 4 go back to the main menu and type 5 starts loading the next stage; other types
   * only close the transition.
   */
  private static void finishTransition() {
    if (transitionType != 3 && transitionType != 4) {
      if (transitionType == 5) {
        screenState = 6;
        loadStep = 0;
        stateFrame = 0;
        loadingMode = true;
      }
    } else {
      returnToMainMenu();
    }

    transitionText = -1;
    dirtyFlags |= 0xffff0000;
  }

  /**
   * Frames 2 to 4 draw closing black bars, 22 pixels per frame, 44 to 88 pixels high, before the
   * text screen.
   */
  private static void renderTransition() {
    setCanvasClip(0, 0, 320, 240);
    if (transitionFrame >= 5 && transitionFrame < 45) {
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 320, 240);
      fontSprite.colorMode = 0;
      // Type 1 shows a result and waits for 0xc020 to retry from the checkpoint, or 0x10000 for
      // action 31, back to the main menu.
      if (transitionType == 1) {
        fontSprite.drawText(screenGraphics, getString(1, 0 + transitionText), 160, 120, 3);
        drawSoftKeys(screenGraphics, 32, 31);
        if ((inputPressed & 0xc020) != 0) {
          clearWorld();
          loadLevelMap(false);
          applyFlags(8);
        } else if ((inputPressed & 0x10000) != 0) {
          handleMenuAction(31);
        }
      } else {
        if (transitionType == 3) {
          fontSprite.drawText(screenGraphics, getString(1, 18), 160, 120, 3);
        } else if (transitionType == 4) {
          fontSprite.drawText(screenGraphics, getString(1, transitionText), 160, 120, 3);
        } else if (transitionType == 5) {
          fontSprite.drawText(screenGraphics, getString(1, 19), 160, 120, 3);
        } else {
          fontSprite.drawText(screenGraphics, getString(3, transitionText), 160, 120, 3);
        }

        drawSoftKeys(screenGraphics, 49, 37);
        // Other types end on any held key.
        if (inputHeld != 0) {
          finishTransition();
          return;
        }
      }
    } else {
      int barHeight;
      if (transitionFrame < 5) {
        barHeight = transitionFrame * 22;
      } else {
        barHeight = (50 - transitionFrame) * 22;
      }

      int bottom = 240 - barHeight;
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(0, 0, 320, barHeight);
      screenGraphics.fillRect(0, bottom, 320, barHeight);
      screenGraphics.setColor(-8076544);
      screenGraphics.drawLine(0, barHeight - 1, 320, barHeight - 1);
      screenGraphics.drawLine(0, bottom + 1, 320, bottom + 1);
    }

    if (transitionFrame < 5) {
      ++transitionFrame;
    }

    if (transitionFrame > 50) {
      finishTransition();
    }
  }

  /**
   * Moves the camera and draws the world. The scroll limit converts the map's spare pixels back to
   * map units: a 20-tile map is 440 pixels, 198 more than the 242-pixel view, so minX is -(198 <<
   * 8) * 16 / 22 = -(144 << 8).
   */
  private static void updateCamera() {
    int shakeOffset = 0;
    if (screenState != 9) {
      int minX = -(mapWidth * 22 - Layout.width << 8) * 16 / 22;
      int minY = -(mapHeight * 22 - 242 << 8) * 16 / 22;
      // Cutscenes use the script camera, follow mode closes half the remaining distance each
      // frame, and the screen-by-screen camera snaps.
      if (inScript) {
        scrollX = cameraScriptX;
        scrollY = cameraScriptY;
      } else if (scrollFollow) {
        if (cameraTargetX > 0) {
          cameraTargetX = 0;
        }

        if (cameraTargetX < minX) {
          cameraTargetX = minX;
        }

        if (cameraTargetY > 0) {
          cameraTargetY = 0;
        }

        if (cameraTargetY < minY) {
          cameraTargetY = minY;
        }

        scrollY = (scrollY + cameraTargetY) / 2;
        scrollX = (scrollX + cameraTargetX) / 2;
      } else {
        scrollX = cameraTargetX;
        scrollY = cameraTargetY;
      }

      // The shake offset is half a unit per remaining frame, alternating in sign and decaying by
      // one each frame. When shakeVertical is set it goes to scrollY, otherwise to scrollX.
      if (shakeFrames > 0) {
        // With 4 frames left the offset is +512, with 3 left -384.
        shakeOffset = shakeFrames << 7;
        if ((shakeFrames & 1) != 0) {
          shakeOffset = -shakeOffset;
        }

        if (shakeVertical) {
          scrollY += shakeOffset;
        } else {
          scrollX += shakeOffset;
        }

        --shakeFrames;
      }

      // Clamping after the shake means the shake is cut off at the map edges.
      if (scrollX > 0) {
        scrollX = 0;
      }

      if (scrollX < minX) {
        scrollX = minX;
      }

      if (scrollY > 0) {
        scrollY = 0;
      }

      if (scrollY < minY) {
        scrollY = minY;
      }

      sideBarWidth += sideBarSpeed;
      edgeBarHeight += edgeBarSpeed;
      if (sideBarWidth < 0) {
        sideBarWidth = 0;
        sideBarSpeed = 0;
      }

      if (sideBarWidth > 32) {
        sideBarWidth = 32;
        sideBarSpeed = 0;
      }

      if (edgeBarHeight < 0) {
        edgeBarHeight = 0;
        edgeBarSpeed = 0;
      }

      if (edgeBarHeight > 8) {
        edgeBarHeight = 8;
        edgeBarSpeed = 0;
      }
    }

    int x = -(scrollX >> 8);
    int y = -(scrollY >> 8);
    // Projectiles update only when the rounded camera position differs from the last one
    // updateCameraTiles recorded.
    if (x != lastPosX || y != lastPosY) {
      for (int i = 0; i < projectileCount; ++i) {
        projectiles[i].update();
      }
    }

    for (int i = 0; i < entityCount; ++i) {
      entities[i].update();
    }

    computeViewport();
    // Backdrop mode draws the backdrop, the projectiles, then every tile on top. Buffer mode draws
    // the scrolled buffer, the projectiles and, for world type 0, the bit-0 tiles in front.
    if (levelRowFlags[currentLevel] < mapWidth) {
      setCanvasClip(viewX, viewY, viewW, viewH);
      drawBackdrop(screenGraphics);

      for (int i = 0; i < projectileCount; ++i) {
        if (projectiles[i].isActive(2)) {
          projectiles[i].draw(screenGraphics);
        }
      }

      drawTilesAt(x, y);
    } else {
      updateCameraTiles(x, y);
      scrollBackground();
      setCanvasClip(viewX, viewY, viewW, viewH);

      for (int i = 0; i < projectileCount; ++i) {
        if (projectiles[i].isActive(2)) {
          projectiles[i].draw(screenGraphics);
        }
      }

      if (worldType == 0) {
        drawTilesAt(x, y);
      }
    }

    setCanvasClip(viewX, viewY, viewW, viewH);
    if (inScript && fadeStep < 12) {
      drawCutsceneActors();
    } else {
      // Layers 2 to 4 are drawn in that order, so higher layers appear in front; bit 0x80000000
      // draws an actor even when isActive(2) is false.
      for (int layer = 2; layer <= 4; ++layer) {
        for (int i = 0; i < entityCount; ++i) {
          if (entities[i].layer == layer && ((entities[i].stateFlags & 0x80000000) != 0 || entities[i].isActive(2))) {
            entities[i].draw(screenGraphics);
          }
        }
      }
    }

    for (int i = 0; i < 8; ++i) {
      if (arrowTargets[i] != null && arrowTargets[i].sequenceFrame == 0) {
        // Marker position: map position plus scroll in whole units, scaled to pixels by 22 / 16
        // and offset by the play column.
        int markerX = Layout.offsetX + ((arrowTargets[i].posX + scrollX) >> 8) * 22 / 16;
        int markerY = 0 + ((arrowTargets[i].posY + scrollY) >> 8) * 22 / 16;
        setCanvasClip(viewX, viewY, viewW, viewH);
        sprites[13].drawFrame(screenGraphics, 0, markerX, markerY, 0, 0, 0);
      }
    }

    if (worldType == 2) {
      updateStars();
    }

    if (sideBarWidth > 0) {
      setCanvasClip(Layout.offsetX, 0, Layout.width, 242);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(Layout.offsetX, viewY, sideBarWidth, viewH);
      screenGraphics.fillRect(Layout.offsetX + Layout.width - sideBarWidth, viewY, sideBarWidth, viewH);
    }

    if (edgeBarHeight > 0) {
      setCanvasClip(Layout.offsetX, 0, Layout.width, 242);
      screenGraphics.setColor(4456448);
      screenGraphics.fillRect(Layout.offsetX, 0, Layout.width, edgeBarHeight);
      screenGraphics.fillRect(Layout.offsetX, 242 - edgeBarHeight, Layout.width, edgeBarHeight);
    }

    // In screen-by-screen mode a shaking frame also gets three-pixel black strips at the top and
    // bottom of the column.
    if (!scrollFollow && shakeOffset != 0) {
      setCanvasClip(viewX, viewY, viewW, viewH);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(Layout.offsetX, 0, Layout.width, 3);
      screenGraphics.fillRect(Layout.offsetX, 239, Layout.width, 3);
    }
  }

  /**
   * Marks the actor with bit 0x1000, and removeDeadEntities drops it from entities on its next
   * pass. A level-placed actor other than the hero or partner has its slot recorded for
   * checkpoints, and a pickup leaves the pickup list by swapping with the last entry, so that
   * list's order changes.
   */
  public static void removeEntity(Actor actor) {
    if (actor == null) {
      return;
    }

    if (actor.slot != -1 && removedCount < removedSlots.length && actor != hero && actor != Actor.partnerActor) {
      removedSlots[removedCount++] = actor.slot;
    }

    if ((actor.typeFlags & 0x80000) != 0) {
      for (int i = 0; i < pickupCount; ++i) {
        if (pickups[i] == actor) {
          pickups[i] = pickups[pickupCount - 1];
          pickups[pickupCount - 1] = null;
          --pickupCount;
          break;
        }
      }

      if ((actor.stateFlags & 0x8000) != 0) {
        --Actor.objectiveCount;
        // When the last counted objective is removed with an event pending, the event fires
        // after the 13-frame countdown in updateGame.
        if (Actor.objectiveCount <= 0 && pendingEvent >= 0) {
          eventCountdown = 13;
        }
      }
    }

    actor.stateFlags |= 0x1000;
  }

  /**
   * The -1 values in the tile and HUD caches force full redraws on the next frame; since
   * clearWorld has already dropped the hero, endCutscene only resets script state here.
   */
  private static void resetGameState() {
    Actor.objectiveCount = 0;
    Actor.actingEnemies = 0;
    endState = 0;
    lastTileX = -1;
    lastTileY = -1;
    lastPosX = -1;
    lastPosY = -1;
    dirtyFlags = -1;
    sideBarWidth = 0;
    sideBarSpeed = 0;
    edgeBarHeight = 0;
    edgeBarSpeed = 0;
    shakeFrames = 0;
    pendingType = -1;
    pendingEvent = -1;
    eventCountdown = -1;
    transitionText = -1;
    effectId = -1;
    effectTimer = -1;
    hudIcon = -1;
    hudIconFrame = -1;
    cameraLocked = false;
    starsActive = true;
    hudValueA = -1;
    hudTimerA = 0;
    hudValueB = -1;
    hudTimerB = 0;
    hudValueC = -1;
    hudTimerC = 0;
    endCutscene();
  }

  /**
   * Drops every actor reference and list entry, then resets the per-play state.
   */
  private static void clearWorld() {
    hero = null;
    Actor.lastActor = null;
    Actor.playerActor = null;
    Actor.targetActor = null;
    Actor.pendingActor = null;
    Actor.partnerActor = null;
    Actor.mainHero = null;
    Actor.rideActor = null;
    Actor.bossActor = null;
    Actor.bonusActor = null;
    Actor.spawnSource = null;

    for (int i = 0; i < 64; ++i) {
      projectiles[i] = null;
    }

    projectileCount = 0;

    for (int i = 0; i < 200; ++i) {
      entities[i] = null;
    }

    entityCount = 0;

    for (int i = 0; i < 200; ++i) {
      pickups[i] = null;
    }

    pickupCount = 0;

    for (int i = 0; i < 200; ++i) {
      enemies[i] = null;
    }

    enemyCount = 0;
    resetGameState();
    System.gc();
  }

  /**
   * When the stage changes, tile images, stars and the undo stack are dropped and currentLevel
   * becomes -1, so loading step 26 sets the level up again; a checkpoint belonging to another
   * stage is discarded.
   */
  private static void restoreLevel() {
    scrollX = 0;
    scrollY = 0;
    cameraTargetX = 0;
    cameraTargetY = 0;
    // Only after the first title load, when sprites[1] exists.
    if (loadedOnce) {
      sprites[1].scrollOffset = 0;
    }

    if (currentLevel != stageNumber) {
      undoTop = -1;
      tileImages = null;
      starX = null;
      starY = null;
      starSpeed = null;
      starBig = null;
      System.gc();
      currentLevel = -1;
    }

    if (lastStageNumber != stageNumber) {
      resetLevelState();
    }

    if (sprites[28] != null) {
      sprites[28].imageSets = null;
    }

    clearWorld();
    System.gc();
  }

  /**
   * Bits run in this order: 1 discards the checkpoint and actors, 2 places the level's actors, 8
   * starts play, 16 places only marker actors for the title, and 32 opens the title loading
   * screen. applyFlags(11) is 1, 2 and 8: restart the level from scratch.
   */
  private static void applyFlags(int flags) {
    if ((flags & 1) != 0) {
      resetLevelState();
      clearWorld();
    }

    if ((flags & 2) != 0) {
      loadLevelMap(false);
      Actor.fastBlit = currentLevel != 1;
    }

    if ((flags & 8) != 0) {
      lastTileY = -1;
      lastTileX = -1;
      screenState = 8;
      // Undoes tile changes made since the level loaded, and lastTileX -1 makes the buffer
      // rebuild.
      restoreTiles();
      if (worldType != 0 && worldType != 2) {
        if (worldType == 1) {
          playSound(2);
        }
      } else {
        playSound(1);
      }

      // Cutscene 1 plays on entering the level only when no checkpoint has been saved.
      if (!snapshotValid) {
        startCutscene(1, false);
      }

      setInputDelay(10);
    }

    if ((flags & 0x10) != 0) {
      loadLevelMap(true);
      sprites[28].prerenderFrames(0, 0, -1, -1);
    }

    if ((flags & 0x20) != 0) {
      beginLoading(loadedOnce);
      loadedOnce = true;
      playSound(0);
      setInputDelay(10);
    }
  }

  /**
   * x and y are whole map units; the actor snapshot taken now is what a retry restores.
   */
  public static void setCheckpoint(int x, int y, boolean faceLeft, int command) {
    savedX = x << 8;
    savedY = y << 8;
    facingLeft = faceLeft;
    savedCommand = command;
    saveEntities();
  }

  /**
   * A positive value shakes with shakeVertical set and plays a sound by strength: above 12 sound 10,
   * 5..12 sound 15. A negative value shakes the other axis without sound.
   */
  public static void shake(int frames) {
    if (frames > 0) {
      shakeFrames = frames;
      shakeVertical = true;
      if (frames > 12) {
        playSound(10);
        return;
      }

      if (frames > 4) {
        playSound(15);
      }
    } else {
      shakeFrames = -frames;
      shakeVertical = false;
    }
  }

  /**
   * Stars move sideways by their own speed and 2 down each frame, except under the pause menu or
   * after command 230 stopped them, and wrap inside a Layout.width by 242 area.
   */
  private static void updateStars() {
    for (int i = 0; i < 80; ++i) {
      if (starsActive && screenState != 9) {
        starX[i] += starSpeed[i];
        starY[i] += 2;
      }

      int x = starX[i];
      int y = starY[i];

      while (x < 0) {
        x += Layout.width;
      }

      while (x >= Layout.width) {
        x -= Layout.width;
      }

      while (y < 0) {
        y += 242;
      }

      while (y >= 242) {
        y -= 242;
      }

      starX[i] = x;
      starY[i] = y;
      screenGraphics.setColor(16777215);
      if (starBig[i] != 0) {
        screenGraphics.fillRect(x, y, 2, 2);
      } else {
        screenGraphics.fillRect(x, y, 1, 1);
      }
    }
  }

  /**
   * random.nextInt() % 100 lies in -99..99, so starting positions can be negative until
   * updateStars wraps them. Speeds are -10 to -6, and a star is big when nextInt() % 2 is -1 or 1.
   */
  private static void initStars() {
    starX = new int[80];
    starY = new int[80];
    starSpeed = new int[80];
    starBig = new byte[80];

    for (int i = 0; i < 80; ++i) {
      starX[i] = random.nextInt() % 100 * Layout.width / 100;
      starY[i] = random.nextInt() % 100 * 242 / 100;
      starSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
      starBig[i] = (byte) (random.nextInt() % 2);
    }

    starsActive = true;
  }

  // interprets the current cutscene script until it waits or ends
  public static void runScript() {
    while (true) {
      if (scriptDelay > 0) {
        --scriptDelay;
        return;
      }

      // At the end a looping script restarts from its first byte on the next frame, and a one-shot
      // script ends the cutscene through endCutscene.
      if (scriptPc >= scriptEndOffset) {
        if (scriptLooping) {
          scriptPc = scriptOffset;
          scriptExecCount = 0;
          scriptDelay = 0;
          return;
        }

        endCutscene();
        return;
      }

      // Opcodes read their operands inline from scriptPc; coordinates are little-endian shorts,
      // converted from 22-pixel to 16-unit positions in world type 0. An unknown opcode is taken
      // as a single byte with no operands.
      byte opcode = entityScripts[currentLevel][scriptPc++];
      ++scriptExecCount;
      switch (opcode) {
        // 11: camera to x, y over steps frames; the target is negated to match scrollX.
        case 11: {
          int x = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          int y = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          int steps = entityScripts[currentLevel][scriptPc++] & 0xff;
          if (worldType == 0) {
            x = x * 16 / 22;
            y = y * 16 / 22;
          }

          cameraDestX = -(x << 8);
          cameraDestY = -(y << 8);
          // Zero steps moves the script camera at once. Otherwise updateCutscene eases it toward
          // the target over that many frames.
          if (steps == 0) {
            cameraScriptX = cameraDestX;
            cameraScriptY = cameraDestY;
          }

          cameraSteps = steps;
          continue;
        }
        // 21: slot, one ignored byte, type, x, y and one more ignored byte. Type 6 is built with
        // flags 26; others get mode -1. Bit 0x8000000 lets updateCutscene restart the actor when
        // its sequence ends.
        case 21: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          ++scriptPc;
          int type = entityScripts[currentLevel][scriptPc++] & 0xff;
          int x = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          int y = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          ++scriptPc;
          if (worldType == 0) {
            x = x * 16 / 22;
            y = y * 16 / 22;
          }

          if (type == 6) {
            scriptActors[slot] = new Actor(26, type, x, y, null);
          } else {
            scriptActors[slot] = new Actor(type, x, y, 4);
            scriptActors[slot].mode = -1;
          }

          scriptActors[slot].stateFlags |= 0x8000000;
          continue;
        }
        case 22: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          scriptActors[slot] = null;
          continue;
        }
        // 23 and 24 set or clear stateFlags bits given as a 4-byte little-endian mask.
        case 23: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int flags = readInt(entityScripts[currentLevel], scriptPc);
          scriptPc += 4;
          scriptActors[slot].stateFlags |= flags;
          continue;
        }
        case 24: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int flags = readInt(entityScripts[currentLevel], scriptPc);
          scriptPc += 4;
          scriptActors[slot].stateFlags &= ~flags;
          continue;
        }
        // 25: sequence and frame, 255 meaning -1. Both -1 sets sequenceState 0; otherwise sequence
        // and frame are stored with sequenceState -1.
        case 25: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int sequence;
          if ((sequence = entityScripts[currentLevel][scriptPc++] & 0xff) == 255) {
            sequence = -1;
          }

          int frame;
          if ((frame = entityScripts[currentLevel][scriptPc++] & 0xff) == 255) {
            frame = -1;
          }

          if (sequence < 0 && frame < 0) {
            scriptActors[slot].sequenceState = 0;
            continue;
          }

          scriptActors[slot].sequenceId = sequence;
          scriptActors[slot].sequenceFrame = frame;
          scriptActors[slot].sequenceState = -1;
          continue;
        }
        case 26: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int anim = entityScripts[currentLevel][scriptPc++] & 0xff;
          scriptActors[slot].setAnim(anim);
          continue;
        }
        // 27 is 26 with one extra operand byte, which is skipped.
        case 27: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int anim = entityScripts[currentLevel][scriptPc++] & 0xff;
          ++scriptPc;
          scriptActors[slot].setAnim(anim);
          continue;
        }
        case 29: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          scriptActors[slot].reset();
          continue;
        }
        case 30: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int x = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          int y = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          if (worldType == 0) {
            x = x * 16 / 22;
            y = y * 16 / 22;
          }

          scriptActors[slot].posX = x << 8;
          scriptActors[slot].posY = y << 8;
          continue;
        }
        // 31: two shorts stored as 8.8 values; for type flags 20 in values 0 and 1 (the array is
        // created if absent), otherwise in values 1 and 2.
        case 31: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          short first = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          short second = readShort(entityScripts[currentLevel], scriptPc);
          scriptPc += 2;
          if (scriptActors[slot].typeFlags == 20) {
            if (scriptActors[slot].values == null) {
              scriptActors[slot].values = new int[2];
            }

            scriptActors[slot].values[0] = first << 8;
            scriptActors[slot].values[1] = second << 8;
            continue;
          }

          scriptActors[slot].values[1] = first << 8;
          scriptActors[slot].values[2] = second << 8;
          continue;
        }
        case 33: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int subMode = entityScripts[currentLevel][scriptPc++] & 0xff;
          scriptActors[slot].subMode = subMode;
          continue;
        }
        // 34 binds a slot to a level actor by id, or to null when none matches.
        case 34: {
          int slot = entityScripts[currentLevel][scriptPc++] & 0xff;
          int id = entityScripts[currentLevel][scriptPc++] & 0xff;
          scriptActors[slot] = findEntityById(id);
          continue;
        }
        // 42 waits the given number of frames, and the next pass through the loop consumes the
        // first of them; a delay of 1 resumes on the next frame.
        case 42: {
          scriptDelay = entityScripts[currentLevel][scriptPc++] & 0xff;
          continue;
        }
        // 43: a command byte and a value byte passed to dispatchCommand.
        case 43:
          dispatchCommand(entityScripts[currentLevel][scriptPc++] & 0xff, entityScripts[currentLevel][scriptPc++] & 0xff);
          continue;
        default:
          continue;
      }
    }
  }

  /**
   * The script blob skips byte 0; from offset 1 each script has a 2-byte length and, when the
   * length is positive, a 2-byte loop offset and that many code bytes. So a first script of length
   * 10 puts the second header at 1 + 4 + 10 = 15. A non-negative loop offset is made absolute, and
   * the script camera starts at the current scroll rounded down to whole units.
   */
  public static void loadScript(int index) {
    scriptIndex = 0;
    scriptOffset = 1;
    scriptEndOffset = readShort(entityScripts[currentLevel], 1);

    while (scriptIndex < index) {
      ++scriptIndex;
      if (scriptEndOffset > 0) {
        scriptOffset += 4 + scriptEndOffset;
      } else {
        scriptOffset += 2;
      }

      scriptEndOffset = readShort(entityScripts[currentLevel], scriptOffset);
    }

    scriptOffset += 2;
    if (scriptEndOffset > 0) {
      scriptLoopOffset = readShort(entityScripts[currentLevel], scriptOffset);
      scriptOffset += 2;
      if (scriptLoopOffset >= 0) {
        scriptLoopOffset += scriptOffset;
      }
    }

    scriptEndOffset += scriptOffset;
    scriptPc = scriptOffset;
    scriptExecCount = 0;
    scriptDelay = 0;
    cameraScriptX = scrollX & ~0xff;
    cameraScriptY = scrollY & ~0xff;
    cameraDestX = 0;
    cameraDestY = 0;
    cameraSteps = 0;
    promptIcon = -1;
    promptIconFrame = 255;
    scriptActors = new Actor[256];
  }

  /**
   * True once the program counter has reached the end with no delay pending.
   */
  public static boolean scriptDone() {
    if (scriptPc == scriptEndOffset && scriptDelay == 0) {
      return true;
    }
    return false;
  }

  /**
   * fadeStep counts odd values down by 2: from 25 both bars grow 10 pixels a frame until they
   * reach 120 and cover the screen, then shrink back. At 3 it becomes 1, giving a 30-pixel top bar
   * and the 68-pixel bottom bar; the next call sets 0 and the bars rest at 22 and 68.
   */
  private static void renderCutsceneBars() {
    setCanvasClip(0, 0, 320, 240);
    int topHeight = 22;
    int bottomHeight = 68;
    // Under the pause menu the animation holds still.
    if (fadeStep > 1) {
      if (screenState != 9) {
        fadeStep -= 2;
      }

      int size;
      if ((size = (fadeStep >= 12 ? 24 - fadeStep : fadeStep + 2) * 10) > 120) {
        size = 120;
      }

      if (fadeStep >= 12) {
        topHeight = size;
        bottomHeight = size;
      } else {
        if (size > 22) {
          topHeight = size;
        }

        if (size > 68) {
          bottomHeight = size;
        }
      }

      dirtyFlags |= 0xf;
    } else if (fadeStep == 1) {
      dirtyFlags |= 0xf;
      fadeStep = 0;
    }

    // The title string is drawn only once the bars are at rest.
    if ((dirtyFlags & 1) != 0) {
      dirtyFlags &= ~1;
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(HudLayout.offsetX, 0, HudLayout.width, 0 + topHeight);
      screenGraphics.setColor(-8076544);
      screenGraphics.drawLine(HudLayout.offsetX, 0 + topHeight - 1, HudLayout.offsetX + HudLayout.width - 1, 0 + topHeight - 1);
      if (fadeStep == 0) {
        fontSprite.colorMode = 0;
        fontSprite.drawTextMode(screenGraphics, getString(1, 21), 160, 2, 17);
      }
    }

    if ((dirtyFlags & 2) != 0) {
      dirtyFlags &= ~2;
      screenGraphics.setColor(-16777216);
      screenGraphics.fillRect(HudLayout.panelX, 240 - bottomHeight, HudLayout.panelWidth, bottomHeight);
      screenGraphics.setColor(-8076544);
      screenGraphics.drawLine(HudLayout.panelX, 240 - bottomHeight, HudLayout.panelX + HudLayout.panelWidth - 1, 240 - bottomHeight);
      // The bottom bar also repaints the prompt, the black side columns and the soft keys.
      renderPrompt();
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 39, 320);
      screenGraphics.fillRect(281, 0, 39, 320);
      drawSoftKeys(screenGraphics, 49, 37);
    }
  }

  /**
   * Nothing under the pause menu. A prompt with a portrait frame below 255 is boxed and wrapped
   * beside the portrait; without one it is centred on labelX.
   */
  private static void renderPrompt() {
    if (screenState == 9) {
      return;
    }
    if (promptIcon != -1) {
      fontSprite.colorMode = 0;
      if (promptIconFrame < 255) {
        screenGraphics.setColor(-8076544);
        screenGraphics.drawRect(HudLayout.iconX - 1, 184, 34, 42);
        sprites[27].drawFrame(screenGraphics, promptIconFrame, HudLayout.iconX, 185, 0, 0, 0);
        fontSprite.drawTextWrapped(screenGraphics, getString(3, promptIcon), HudLayout.labelWidth, 206, 320 - HudLayout.labelWidth - 6, 6);
        return;
      }
      fontSprite.drawText(screenGraphics, getString(3, promptIcon), HudLayout.labelX, 206, 3);
    }
  }

  /**
   * While the screen is closed nothing is drawn. Level actors with bit 0x800000 appear in
   * cutscenes along with the script's own actors.
   */
  private static void drawCutsceneActors() {
    if (fadeStep >= 12) {
      return;
    }

    for (int i = 0; i < entityCount; ++i) {
      if ((entities[i].typeFlags & 0x800000) != 0 && entities[i].isActive(2)) {
        entities[i].draw(screenGraphics);
      }
    }

    for (int i = 0; i < 256; ++i) {
      if (scriptActors[i] != null && scriptActors[i].isActive(2)) {
        scriptActors[i].draw(screenGraphics);
      }
    }
  }

  /**
   * A looping script (the title background) runs with the bars at rest; a one-shot script starts
   * with fadeStep 25 so the bars close over the screen first. Script 1, started when play begins
   * without a checkpoint, starts closed at 11 and runs its first step now.
   */
  public static void startCutscene(int script, boolean looping) {
    inScript = true;
    if (looping) {
      scriptLooping = true;
      fadeStep = 0;
    } else {
      scriptLooping = false;
      fadeStep = 25;
    }

    sideBarSpeed = 0;
    sideBarWidth = 0;
    edgeBarHeight = 0;
    effectId = -1;
    loadScript(script);
    dirtyFlags = -1;
    if (script == 1) {
      fadeStep = 11;
      updateCutscene();
    }
  }

  /**
   * The hero gets mode 4, loses bits 0xc00 and gets a short input delay, except a hero other than
   * Actor.mainHero in mode 13. Script actors are dropped and the camera snaps to its follow target
   * with a full buffer redraw.
   */
  public static void endCutscene() {
    if (!inScript) {
      return;
    }

    inScript = false;
    scriptLooping = false;
    dirtyFlags |= 0xffff0000;
    if (hero != null && (hero == Actor.mainHero || hero.mode != 13)) {
      hero.stateFlags &= ~0xc00;
      hero.mode = 4;
      hero.subMode = 0;
      updateCameraFollow();
      setInputDelay(5);
    }

    scriptActors = null;
    Actor.clearAllActors();
    scrollX = cameraTargetX;
    scrollY = cameraTargetY;
    lastTileX = -1;
    lastTileY = -1;
    shakeFrames = 0;
  }

  /**
   * One cutscene frame: prompt timeout, skip and pause keys, camera easing, actor updates, then
   * the script.
   */
  private static void updateCutscene() {
    if (fadeStep >= 12) {
      return;
    }
    if (fadeStep == 0 && promptTimer > 0) {
      --promptTimer;
      if (promptTimer == 0) {
        promptIcon = -1;
        dirtyFlags |= 2;
      }
    }

    // Skipping needs the script to have run at least one byte. Holding 0x4020 ends the cutscene
    // when it has no loop offset, or jumps ahead to the loop offset.
    if (!scriptLooping && scriptPc > scriptOffset) {
      if ((inputHeld & 0x4020) != 0) {
        if (scriptLoopOffset < 0) {
          endCutscene();
          return;
        }

        if (scriptPc <= scriptLoopOffset) {
          scriptPc = scriptLoopOffset;
          scriptDelay = 0;
        }
      } else if ((inputPressed & 0x8000) != 0) {
        playSound(-1);
        pushState();
        screenState = 9;
        setMenuPage(3, 1);
        stateFrame = -1;
        return;
      }
    }

    if (cameraSteps > 0) {
      // Linear easing: with 4 steps from 0 to -400 the camera goes to -100, -200, -300 and -400,
      // landing exactly on the target.
      cameraScriptX = ((cameraSteps - 1) * cameraScriptX + cameraDestX) / cameraSteps;
      cameraScriptY = ((cameraSteps - 1) * cameraScriptY + cameraDestY) / cameraSteps;
      --cameraSteps;
    }

    for (int i = 0; i < entityCount; ++i) {
      if ((entities[i].typeFlags & 0x800000) != 0 && entities[i].isActive(2)) {
        entities[i].lateUpdate();
      }
    }

    for (int i = 0; i < 256; ++i) {
      Actor actor;
      if ((actor = scriptActors[i]) != null) {
        // Script-spawned actors restart their animation when it finishes.
        if ((actor.stateFlags & 0x8000000) != 0 && actor.sequenceState >= 0 && actor.isFinished()) {
          actor.reset();
          actor.phase = 0;
          actor.subPhase = 0;
        }

        actor.update();
        if ((actor.stateFlags & 0x20000000) == 0) {
          // Collision runs for active actors other than the hero and partner, and for type flags
          // 557090 in any case.
          if (actor.isActive(2) && actor != hero && actor != Actor.partnerActor || actor.typeFlags == 557090) {
            actor.collide();
          }

          actor.lateUpdate();
        }
      }
    }

    runScript();
  }

  /**
   * Applies one command from scripts or actors. 1 to 3 control the cutscene prompt, 100 to 199 go
   * to every actor with that id, 200 to 205 manage objectives and minigames, and the others handle
   * stars, removal of the pending actor, sound, level end, cutscenes, shake and camera lock.
   * Unknown commands do nothing.
   */
  public static void dispatchCommand(int command, int value) {
    if (command == 1) {
      promptIconFrame = value;
      dirtyFlags |= 2;
      return;
    }

    if (command == 2) {
      promptTimer = value;
      return;
    }

    if (command == 3) {
      promptIcon = value;
      dirtyFlags |= 2;
      return;
    }

    if (command >= 100 && command <= 199) {
      for (int i = 0; i < entityCount; ++i) {
        if (entities[i].id == command) {
          entities[i].receiveCommand(value);
        }
      }
      return;
    }

    if (command == 250) {
      playSound(value);
      return;
    }

    if (command == 249) {
      // 249: 100 adds 1000 score, 0 requests the end through endState 1, and any other value ends
      // the level at once with that message.
      if (value == 100) {
        hero.addScore(1000, 1);
        return;
      }

      if (value == 0) {
        endState = 1;
        return;
      }

      endState = 2;
      startTransition(1, value);
      return;
    }

    if (command == 248) {
      // 248 requests the end only when the hero has run out of health.
      if (endState == 0 && hero != null && hero.health <= 0) {
        endState = 1;
      }
      return;
    }

    if (command == 251) {
      startCutscene(value, false);
      return;
    }

    if (command == 255) {
      handleLevelResult(value);
      return;
    }

    if (command == 253) {
      shake(value);
      return;
    }

    if (command == 254) {
      if (value == 1) {
        updateCameraFollow();
      }

      cameraLocked = value == 1;
      return;
    }

    // 200 sets the objective type and resets the count; type 4 also starts the 30-second
    // countdown.
    if (command == 200) {
      pendingType = value;
      Actor.objectiveCount = 0;
      if (pendingType == 4) {
        startMinigame(3, 4);
      }
      return;
    }

    // 201 ends it, returns the partner to mode 4 for types 1 to 3 and stops any minigame.
    if (command == 201) {
      if (pendingType == 1 || pendingType == 2 || pendingType == 3) {
        Actor.partnerActor.mode = 4;
      }

      pendingType = -1;
      effectTimer = -1;
      return;
    }

    if (command == 203) {
      startTransition(2, value);
      return;
    }

    // 204 sets the pending cutscene and resets the objective count; 255 cancels it.
    if (command == 204) {
      if (value == 255) {
        eventCountdown = -1;
        pendingEvent = -1;
        return;
      }

      Actor.objectiveCount = 0;
      pendingEvent = value;
      return;
    }

    // 205 shows HUD message 2 and starts the steering minigame with effectTimer 6.
    if (command == 205) {
      setHudIcon(2, -1);
      startMinigame(1, 6);
      hero.mode = 13;
      hero.subMode = 4;
      hero.timer = 20;
      hero.setAnim(56);
      return;
    }

    if (command == 230) {
      starsActive = value == 1;
      return;
    }

    if (command == 232) {
      removeEntity(Actor.pendingActor);
      Actor.pendingActor = null;
    }
  }

  /**
   * Pops pairs in reverse order of setTileFlag, index first and then the flags it replaced, so a
   * tile changed twice ends with its oldest value.
   */
  private static void restoreTiles() {
    while (undoTop >= 0) {
      short index = undoStack[undoTop--];
      tileFlags[currentLevel][index] = (byte) undoStack[undoTop--];
    }
  }

  /**
   * First lets each live actor that is active, or flagged 0x40000000, collide; then compacts
   * entities in place, keeping their order and dropping those marked with 0x1000.
   */
  private static void removeDeadEntities() {
    for (int i = 0; i < entityCount; ++i) {
      if ((entities[i].stateFlags & 0x1000) == 0 && ((entities[i].stateFlags & 0x40000000) != 0 || entities[i].isActive(1))) {
        entities[i].collide();
      }
    }

    int kept = 0;

    for (int i = 0; i < entityCount; ++i) {
      if ((entities[i].stateFlags & 0x1000) != 0) {
        entities[i] = null;
      } else {
        if (kept != i) {
          entities[kept] = entities[i];
          entities[i] = null;
        }

        ++kept;
      }
    }

    entityCount = kept;
  }

  /**
   * Same activity test as the collision pass.
   */
  private static void updateAllEntities() {
    for (int i = 0; i < entityCount; ++i) {
      if ((entities[i].stateFlags & 0x40000000) != 0 || entities[i].isActive(1)) {
        entities[i].lateUpdate();
      }
    }
  }

  /**
   * Sets cameraTargetX and cameraTargetY, negated 8.8 values that updateCamera eases or snaps to.
   */
  private static void updateCameraFollow() {
    Actor player = hero;
    if (scrollFollow) {
      if (cameraLocked) {
        return;
      }

      boolean climbing = player.sequenceId == 17;
      if (player.mode == 16) {
        int[] box;
        // Mode 16 frames the centre of the body's box at a third of the view width, or at two
        // thirds when bit 0 of stateFlags is set.
        cameraTargetX = -((box = player.body.bounds())[0] + box[2]) / 2 + ((player.stateFlags & 1) == 0 ? Layout.viewWidth / 3 << 8 : 2 * Layout.viewWidth / 3 << 8);
        cameraTargetY = -(box[1] + box[3]) / 2 + 8960;
      } else if (sideBarWidth <= 0 && player.mode != 13 && !climbing) {
        // The hero sits a third or two thirds across the view depending on facing, flipped in mode
        // 10; mode 15 and a few sequences centre the hero's box instead.
        boolean lookAhead = ((player.stateFlags & 1) == 0) ^ (player.mode == 10);
        if (climbing) {
          cameraTargetX = -player.posX + (lookAhead ? Layout.viewWidth / 5 << 8 : 4 * Layout.viewWidth / 5 << 8);
        } else if (player.mode != 15 && player.sequenceId != 77 && player.sequenceId != 76 && player.sequenceId != 80 && player.sequenceId != 79) {
          cameraTargetX = -player.posX + (lookAhead ? Layout.viewWidth / 3 << 8 : 2 * Layout.viewWidth / 3 << 8);
        } else {
          int[] box;
          cameraTargetX = -((box = player.bounds())[0] + box[2]) / 2 + (Layout.viewWidth / 2 << 8);
        }

        cameraTargetY = -player.posY;
        // Vertical placement depends on stateFlags bits 0x400 and 0x800 and on modes 9 and 10.
        if ((player.stateFlags & 0x400) != 0) {
          cameraTargetY += 33792;
        } else if ((player.stateFlags & 0x800) != 0) {
          cameraTargetY += 14848;
        } else if (player.mode != 10 && player.mode != 9) {
          cameraTargetY = -player.posY + 33792;
        } else {
          cameraTargetY += 22528;
        }
      } else {
        int[] box;
        cameraTargetX = -((box = player.bounds())[0] + box[2]) / 2 + (Layout.viewWidth / 2 << 8);
        cameraTargetY = -(box[1] + box[3]) / 2 + (viewH / 2 << 8);
      }

      // bounceLeft and bounceRight ramp an offset of up to 12288 over six frames and reset to 0
      // when their condition fails.
      if ((player.values[18] > 4 || climbing) && sideBarWidth == 0) {
        if (climbing && (player.stateFlags & 1) != 0) {
          ++bounceLeft;
        } else {
          bounceLeft = 0;
        }

        if (climbing && (player.stateFlags & 1) == 0) {
          ++bounceRight;
        } else {
          bounceRight = 0;
        }

        cameraTargetX += bounceLeft < 6 ? 12288 * bounceLeft / 6 : 12288;
        cameraTargetX -= bounceRight < 6 ? 12288 * bounceRight / 6 : 12288;
        return;
      }
    } else {
      // screen-by-screen camera
      int[] box = player.bounds();
      int x = player.posX;
      int centerY = box[1] + box[3] >> 1;
      cameraTargetX = -x;
      // Snaps to whole screens: Layout.viewWidth 176 gives screens of 176 << 8 = 45056, the same
      // figure used for height. Java's remainder keeps the sign, so a hero at x 200 gives -51200 %
      // 45056 = -6144 and a target of -45056, the second screen.
      cameraTargetX -= cameraTargetX % (Layout.viewWidth << 8);
      cameraTargetY = -centerY;
      cameraTargetY -= cameraTargetY % 45056;
    }
  }

  /**
   * Closes the stream and forgets the pack, including its cache.
   */
  private static void unloadAssets() {
    if (packStream != null) {
      try {
        packStream.close();
        packStream = null;
      } catch (Exception e) {
      }
    }

    packName = null;
    packOffsets = null;
    packCache = null;
    packCount = 0;
    SpriteSet.pixelBuffer = null;
    System.gc();
  }

  /**
   * Only cached packs keep entries; for a streamed pack this does nothing.
   */
  private static void releaseAsset(int index) {
    if (index >= 0 && index < packCount - 1 && packCache != null) {
      packCache[index] = null;
    }
  }

  /**
   * Entry n spans offsets n to n+1, so the last offset marks the end and only indices below
   * packCount - 1 exist; an empty entry gives null. Compressed entries are inflated, and in a
   * cached pack the inflated copy replaces the cached one unless keepUncached is set.
   */
  private static byte[] readAsset(int index, boolean keepUncached) {
    byte[] data = null;
    if (index >= 0 && index < packCount - 1) {
      int size;
      if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
        return null;
      }
      if (packCache == null) {
        // streamed packs can only be read forward
        try {
          // Entries before the stream position can no longer be read and give null.
          if (index < packLoadedUpTo) {
            return null;
          }

          int skip;
          // Skips from the end of the last entry read to the start of this one.
          if ((skip = packOffsets[index] - packOffsets[packLoadedUpTo]) > 0) {
            // skip, like read, may pass over fewer bytes than asked for
            for (long skipped; skip > 0 && (skipped = packStream.skip(skip)) > 0; skip -= skipped) {
            }
          }

          data = new byte[size];
          readFully(packStream, data);
          packLoadedUpTo = index + 1;
        } catch (Exception e) {
        }

        System.gc();
      } else {
        data = packCache[index];
      }

      if (SpriteSet.isCompressed(data)) {
        data = SpriteSet.decompress(data);
        if (keepUncached) {
          return data;
        }

        if (packCache != null) {
          packCache[index] = data;
          System.gc();
        }
      }

      return data;
    }
    return null;
  }

  // pack layout: entry count (2 bytes), offsets (4 bytes each), then entry data
  private static void openPack(String name, boolean cacheAll) {
    unloadAssets();
    packName = name;

    try {
      // "a".getClass() is String's class, and a name with a leading slash is resolved from the
      // resource root.
      packStream = "a".getClass().getResourceAsStream(name);
      byte[] header = new byte[5];
      readFully(packStream, header);
      packStream.close();
      packStream = "a".getClass().getResourceAsStream(name);
      if (SpriteSet.isCompressed(header)) {
        byte[] compressed = new byte[packStream.available()];
        readFully(packStream, compressed);
        byte[] unpacked = SpriteSet.decompress(compressed);
        packStream.close();
        packStream = new ByteArrayInputStream(unpacked);
      }

      packCount = packStream.read() & 0xff;
      packCount += (packStream.read() & 0xff) << 8;
      packOffsets = new int[packCount];

      for (int i = 0; i < packCount; ++i) {
        packOffsets[i] = packStream.read() & 0xff;
        packOffsets[i] += (packStream.read() & 0xff) << 8;
        packOffsets[i] += (packStream.read() & 0xff) << 16;
        packOffsets[i] += (packStream.read() & 0xff) << 24;
      }

      if (cacheAll) {
        packCache = new byte[packCount][];

        for (int i = 0; i < packCount - 1; ++i) {
          int size;
          if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
            packCache[i] = new byte[size];
            readFully(packStream, packCache[i]);
          }
        }

        packStream.close();
        packStream = null;
        System.gc();
      } else {
        packLoadedUpTo = 0;
      }
    } catch (Exception e) {
    }

    System.gc();
  }

  /**
   * One loading step per frame: 1 stops sound and saves the stage, 2 resets the level, 3 to 25
   * load sprites and levels on the first load only, 26 to 29 set up the stage, 30 places actors,
   * and the next step leaves for the splash or the title.
   */
  private static void updateLoading() {
    if (loadingMode && loadStep == 0) {
      loadingStartTime = System.currentTimeMillis();
    }

    if (stateFrame <= 0) {
      setCanvasClip(0, 0, 320, 240);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 320, 240);
      if (loadingSprite != null) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 240);
        loadingSprite.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
      } else if (loadingMode) {
        showLoadingText = true;

        fontSprite.colorMode = 0;
        fontSprite.drawText(screenGraphics, getString(1, 41 + stageNumber), 160, 84, 3);
      } else {
        drawStripes(118, 122);
      }

      screenGraphics.setColor(4337419);
      screenGraphics.drawRect(115, 220, 90, 6);
      screenGraphics.drawRect(117, 222, 86, 2);
      stateFrame = 1;
    }

    fontSprite.colorMode = 0;
    fontSprite.drawTextMode(screenGraphics, getString(1, 20), 160, 215, 33);
    // An 86-pixel bar: step 15 fills 86 * 15 / 31 = 41 pixels.
    int barWidth = 86 * loadStep / 31;
    screenGraphics.setColor(9204786);
    screenGraphics.fillRect(117, 222, barWidth, 2);
    if (loadStep != 0) {
      if (loadStep == 1) {
        stopSound();
        if (loadingMode) {
          if (musicEnabled && showLoadingText) {
            showLoadingText = false;
          }

          savedStage = stageNumber;
          loadSaveRecord(true);
        }

        System.gc();
      } else if (loadStep == 2) {
        System.gc();
        restoreLevel();
      } else if (loadStep >= 3 && loadStep <= 25) {
        if (!loadedOnce) {
          if (loadStep >= 14) {
            loadLevelStep(loadStep - 14);
          } else {
            loadSpriteStep(loadStep - 3);
          }
        }
      } else if (loadStep >= 26 && loadStep <= 29) {
        System.gc();
        // If the stage is already set up, steps 27 to 29 are skipped: loadStep becomes 29 and the
        // increment below makes it 30.
        if (loadStep == 26 && currentLevel != -1 && currentLevel == stageNumber) {
          loadStep = 29;
        } else {
          setupStageStep(stageNumber, loadStep);
        }
      } else {
        if (loadStep != 30) {
          if (loadingMode) {
            // keep the stage title visible for at least four seconds
            if (loadingStartTime + 4000L > System.currentTimeMillis()) {
              return;
            }

            setInputDelay(5);
            stateFrame = 0;
            screenState = 7;
          } else {
            loadingSprite = null;
            applyFlags(32);
          }

          System.gc();
          return;
        }

        // A stage load picks between the two layouts by scrollFollow, and world type 2 gets a new
        // star field.
        if (loadingMode) {
          setMenuLayout(scrollFollow);
        }

        if (worldType == 2) {
          initStars();
        }

        // A stage load places its actors; the title load places only the marker actors.
        if (loadingMode) {
          applyFlags(2);
        } else {
          applyFlags(16);
        }
      }
    }

    ++loadStep;
  }

  private static void initStarField() {
    int index = 0;

    for (int band = 0; band < 8; ++band) {
      for (int line = 0; line < 20; ++line) {
        int distance;
        if ((distance = line - 10) < 0) {
          distance = -distance;
        }

        int curve = distance * distance;
        starPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
        starPoints[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
      }
    }
  }

  /**
   * Draws the lines of the first bands bands at y 110 to 129, from the left inset to 320 minus the
   * right inset; spread * 10 widens each line on both sides, and later bands draw over earlier
   * ones.
   */
  private static void drawStarBurst(int bands, int spread) {
    int index = 0;

    for (int band = 0; band < bands; ++band) {
      screenGraphics.setColor(colorBands[band]);

      for (int line = 0; line < 20; ++line) {
        int left = starPoints[index++] - spread * 10;
        int right = 320 - starPoints[index++] + spread * 10;
        if (left < right) {
          screenGraphics.drawLine(left, 110 + line, right, 110 + line);
        }
      }
    }
  }

  /**
   * Ticks 11 to 14 add bands two at a time while the spread shrinks from 14 to 2; ticks 15 to 18
   * add them again while the spread grows from 2 to 8. From tick 19 the intro picture is shown.
   */
  private static void drawIntroFlash() {
    screenGraphics.setColor(0);
    screenGraphics.fillRect(0, 0, 320, 240);
    if (introTick >= 11 && introTick <= 14) {
      int bands = (introTick - 10) * 2;
      drawStarBurst(bands, 2 * (9 - bands));
    }

    if (introTick >= 15 && introTick <= 18) {
      int bands = (introTick - 14) * 2;
      drawStarBurst(bands, bands);
    }

    if (introTick >= 19 && introSprite != null) {
      introSprite.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
    }
  }

  /**
   * Little-endian 32-bit read.
   */
  public static int readInt(byte[] data, int offset) {
    return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
  }

  /**
   * Little-endian 16-bit read, sign-extended by the short cast.
   */
  public static short readShort(byte[] data, int offset) {
    return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
  }

  // menu tables: title, items, then the two soft key actions; 0x20000 hides an item
  private static void setMenuPage(int page, int cursor) {
    menuPage = page;
    menuCursor = cursor;
    menuItems = menuTables[page];
    menuItemCount = 0;
    // Stage select shows stages up to one past the highest reached: with maxStageReached 2, items
    // 1 to 3 (actions 9 to 11) stay visible. The hidden bit is written into menuTables itself.
    if (page == 1) {
      for (int i = 1; i <= menuItems.length - 3; ++i) {
        if (i <= maxStageReached + 1) {
          menuItems[i] &= ~0x20000;
        } else {
          menuItems[i] |= 0x20000;
        }
      }
    }

    for (int i = 1; i <= menuItems.length - 3; ++i) {
      if ((menuItems[i] & 0x20000) == 0) {
        ++menuItemCount;
      }
    }

    // Moves the cursor off hidden items, wrapping to item 1.
    if (menuItemCount > 0) {
      while ((menuItems[menuCursor] & 0x20000) != 0) {
        ++menuCursor;
        if (menuCursor > menuItems.length - 3) {
          menuCursor = 1;
        }
      }
    }

    menuSlideSteps = 0;
    menuSlideDir = 0;
    menuTimer = 0;
    menuPendingAction = -1;
    menuLeftX = 23;
    menuRightX = 297;
  }

  /**
   * Keeps the label being left for the slide animation and starts the -7 arrow animation.
   */
  private static void enterMenu(int page) {
    menuPrevValue = menuItems[menuCursor] & 0xffff;
    pushState();
    setMenuPage(page, 1);
    menuTimer = -7;
  }

  /**
   * Runs a menu action; only the low 16 bits are the action, so bit 0x20000 has no effect here.
   */
  private static void handleMenuAction(int item) {
    int action;
    switch (action = item & 0xffff) {
      case 1:
        // Continue: action 9 + savedStage starts the saved stage.
        handleMenuAction(9 + savedStage);
        return;
      case 2:
        // New game goes straight to stage 0 until a stage has been reached, otherwise to stage
        // select.
        if (maxStageReached == 0) {
          handleMenuAction(9);
          return;
        }

        enterMenu(1);
        return;
      case 3:
        enterMenu(2);
        return;
      // Opens page 7 so createEngine can read its labels, then switches to the engine screen.
      case 4:
        stopSound();
        enterMenu(7);
        createEngine();
        screenState = 13;
        return;
      case 5:
        pushState();
        screenState = 12;
        return;
      case 6:
        openScreen(25, 5);
        return;
      case 7:
        openScreen(30, 11);
        return;
      case 8:
        enterMenu(4);
        return;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        // Actions 9 to 19 load stages 0 to 10; lastStageNumber -1 drops any checkpoint.
        pushState();
        stageNumber = action - 9;
        lastStageNumber = -1;
        screenState = 6;
        loadStep = 0;
        stateFrame = 0;
        loadingMode = true;
        break;
      case 20:
        // Sound toggle; stateFrame 0 redraws the label in its new state.
        soundEnabled = !soundEnabled;
        if (!soundEnabled) {
          stopSound();
        } else if (screenState == 5) {
          playSound(0);
        }

        stateFrame = 0;
        return;
      case 22:
        vibrateEnabled = !vibrateEnabled;
        loadSaveRecord(true);
        stateFrame = 0;
        if (!vibrateEnabled) {
          clearHudIcon();
          return;
        }
        break;
      case 24:
        setInputDelay(2);
        popState();
        dirtyFlags = -1;
        return;
      case 25:
        popState();
        applyFlags(11);
        return;
      case 26:
        enterMenu(6);
        return;
      case 28:
        screenState = 0;
        return;
      // Back: in the pause menu it resumes the game; elsewhere it pops to the previous menu like
      // 29 and 32.
      case 36:
        if (screenState == 9) {
          handleMenuAction(24);
          return;
        }
        // falls through
      case 29:
      case 32:
        menuPrevValue = menuItems[menuCursor] & 0xffff;
        popState();
        stateFrame = -1;
        menuTimer = -7;
        return;
      case 34:
      // From page 5 after the intro: 34 turns sound on and 35 off, and both then go to the main
      // menu.
      case 35:
        soundEnabled = action == 34;
        // falls through
      case 31:
        returnToMainMenu();
        return;
      // 37 runs the item under the cursor.
      case 37:
        if (menuItemCount > 0) {
          handleMenuAction(menuItems[menuCursor]);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Hides the continue item when there is no saved stage.
   */
  private static void updateContinueItem() {
    if (savedStage < 0) {
      menuTables[0][1] |= 0x20000;
      return;
    }
    menuTables[0][1] &= ~0x20000;
  }

  /**
   * Toggle items show string id or id + 1 for their on and off states; item 2 shows string 2
   * before any stage is reached and string 0 after.
   */
  private static String localize(int item) {
    if (item == 20) {
      return getString(0, soundEnabled ? item : item + 1);
    }
    if (item == 22) {
      return getString(0, vibrateEnabled ? item : item + 1);
    }
    if (item == 2) {
      return getString(0, maxStageReached == 0 ? 2 : 0);
    }
    return getString(0, item);
  }

  /**
   * Items are 18 pixels apart and centred on centerY, and a title adds 10. With three items around
   * 120 and a title, the title sits at y 83 and the items at 106, 124 and 142.
   */
  private static void drawMenuList(Graphics graphics, int x, int centerY) {
    setGraphicsClip(graphics, 0, 0, 320, 240);
    int y = centerY - menuItemCount * 18 / 2;
    if ((menuItems[0] & 0xffff) != 49) {
      y += 10;
      fontSprite.colorMode = 0;
      fontSprite.drawTextMode(graphics, localize(menuItems[0] & 0xffff), x, y - 20, 17);
      drawSplashBar(graphics, 160, y - 4, 60);
    }

    y -= 15;
    fontSprite.colorMode = 0;
    int row = 1;
    for (int i = 1; i <= menuItems.length - 3; ++i) {
      int entry;
      if (((entry = menuItems[i]) & 0x20000) == 0) {
        fontSprite.drawTextMode(graphics, localize(entry & 0xffff), x, y + row * 18, 17);
        ++row;
      }
    }
  }

  /**
   * Uses the same geometry as drawMenuList, counting hidden items before the cursor to find the
   * row, and redraws that label blinking on an 8-frame cycle.
   */
  private static void drawSelector(Graphics graphics, int x, int centerY) {
    if (menuItemCount <= 0) {
      return;
    }
    int y = centerY - menuItemCount * 18 / 2 - 15;
    if ((menuItems[0] & 0xffff) != 49) {
      y += 10;
    }

    int row = menuCursor;
    for (int i = 1; i < menuCursor; ++i) {
      if ((menuItems[i] & 0x20000) != 0) {
        --row;
      }
    }

    fontSprite.colorMode = menuBlinkFrame % 8 < 4 ? 1 : 0;
    fontSprite.drawTextMode(graphics, localize(menuItems[menuCursor] & 0xffff), x, y + row * 18, 17);
    ++menuBlinkFrame;
  }

  // horizontal line fading out towards both ends
  private static void drawSplashBar(Graphics graphics, int centerX, int y, int halfWidth) {
    // Sixteen lines overdraw each other, each shorter and brighter (shade 15 to 255), so the bar
    // is brightest in the middle.
    for (int i = 0; i < 16; ++i) {
      int shade = 15 + (i << 4);
      graphics.setColor(shade, shade, shade);
      int width = halfWidth - (i * halfWidth >> 4);
      graphics.drawLine(centerX - width, y, centerX + width - 1, y);
    }
  }

  /**
   * Sets up menu page 0 as the screen to come back to and pushes it, then loads with loadingMode
   * false; the title screen that follows pops that state once its bars have opened.
   */
  private static void returnToMainMenu() {
    setInputDelay(10);
    resetStateStack();
    setMenuLayout(true);
    screenState = 5;
    updateContinueItem();
    setMenuPage(0, 1);
    pushState();
    screenState = 6;
    loadStep = 0;
    stateFrame = 0;
    loadingMode = false;
  }

  /**
   * Both layouts differ only in iconX and Flags.portraitX, 12 against 51.
   */
  private static void setMenuLayout(boolean narrowIcon) {
    if (narrowIcon) {
      Layout.width = 242;
      Layout.offsetX = 39;
      Layout.columns = 11;
      Layout.viewWidth = 176;
      GameConstants.backdropColumns = 11;
      GameConstants.bufferWidth = 264;
      GameConstants.bufferTilesX = 12;
      HudLayout.width = 242;
      HudLayout.offsetX = 39;
      HudLayout.panelWidth = 242;
      HudLayout.panelX = 39;
      HudLayout.labelX = 160;
      HudLayout.labelWidth = 96;
      HudLayout.iconX = 12;
      Flags.portraitX = 12;
      return;
    }
    Layout.width = 242;
    Layout.offsetX = 39;
    Layout.columns = 11;
    Layout.viewWidth = 176;
    GameConstants.backdropColumns = 11;
    GameConstants.bufferWidth = 264;
    GameConstants.bufferTilesX = 12;
    HudLayout.width = 242;
    HudLayout.offsetX = 39;
    HudLayout.panelWidth = 242;
    HudLayout.panelX = 39;
    HudLayout.labelX = 160;
    HudLayout.labelWidth = 96;
    HudLayout.iconX = 51;
    Flags.portraitX = 51;
  }

  /**
   * Menu frame: key combination, background, arrows and soft keys once, then the label strip at y
   * 204 with its slide, blink or arrow animation.
   */
  private static void updateMenu() {
    if (menuPage == 0 && inputPressed != 0) {
      // Each press must include the next mask in keyMasks; any other press restarts the sequence.
      // Completing it sets cheatOn, opens every stage and shows message 23.
      if ((inputPressed & keyMasks[comboIndex]) != 0) {
        ++comboIndex;
        if (comboIndex == keyMasks.length) {
          comboIndex = 0;
          cheatOn = true;
          maxStageReached = 10;
          startTransition(4, 23);
        }
      } else {
        comboIndex = 0;
      }
    }

    if (loadingSprite != null) {
      if (stateFrame == 0) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, 240);
        loadingSprite.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
        ++stateFrame;
      }
    } else {
      drawLoadingScreen();
    }

    if (stateFrame == 1) {
      setCanvasClip(0, 0, 320, 240);
      drawSoftKeys(screenGraphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
      if (menuItemCount > 1 || menuTimer != 0) {
        fontSprite.colorMode = menuSlideDir > 0 ? 1 : 0;
        fontSprite.drawTextMode(screenGraphics, "b", menuLeftX, 204, 10);
        fontSprite.colorMode = menuSlideDir < 0 ? 1 : 0;
        fontSprite.drawTextMode(screenGraphics, "a", menuRightX, 204, 6);
      }

      ++stateFrame;
    }

    if (transitionText >= 0) {
      renderTransition();
      return;
    }

    if (menuSlideSteps == 0) {
      fontSprite.colorMode = (menuTimer & 1) == 1 && menuTimer > 0 ? 1 : 0;
      if (menuItems[menuCursor] == 4 && menuPage == 0) {
        fontSprite.colorMode = 2;
      }

      setCanvasClip(menuLeftX + 2, 195, menuRightX - menuLeftX - 4, 18);
      if (menuTimer < -3) {
        fontSprite.drawTextMode(screenGraphics, localize(menuPrevValue), 160, 204, 3);
      } else {
        fontSprite.drawTextMode(screenGraphics, localize(menuItems[menuCursor] & 0xffff), 160, 204, 3);
      }

      if (menuItems[menuCursor] == 4 && menuPage == 0) {
        setCanvasClip(0, 0, 320, 240);
        drawBanner(screenGraphics);
      }

      // Runs the pending action when the blink reaches 1, or at once when it differs from the
      // highlighted item, as for soft keys. With no pending action, -1 masks to 65535, which no
      // case handles.
      if (menuTimer == 1 || menuPendingAction != menuItems[menuCursor]) {
        handleMenuAction(menuPendingAction);
        menuPendingAction = -1;
      }

      if (menuTimer > 0) {
        --menuTimer;
        return;
      }

      if (menuTimer >= 0) {
        handleMenuSelection();
        return;
      }

      // negative timer animates the arrows sliding in
      stateFrame = 0;
      // The arrows move in 38 pixels a frame toward the centre and back: -7 to -4 give left x 23,
      // 61, 99 and 138, then -3 to -1 give 138, 99 and 61, and 0 resets to 23. The old label shows
      // until -4.
      if (menuTimer < -3) {
        menuLeftX = 23 + 230 * (7 + menuTimer) / 6;
        menuRightX = 297 - 230 * (7 + menuTimer) / 6;
      } else {
        menuLeftX = 23 + 230 * -menuTimer / 6;
        menuRightX = 297 - 230 * -menuTimer / 6;
      }

      ++menuTimer;
      if (menuTimer == 0) {
        menuLeftX = 23;
        menuRightX = 297;
        return;
      }
    } else {
      screenGraphics.setColor(0);
      setCanvasClip(45, 195, 230, 18);
      screenGraphics.fillRect(45, 195, 230, 18);
      if (menuItems[menuCursor] == 4) {
        fontSprite.colorMode = 2;
      } else {
        fontSprite.colorMode = 0;
      }

      // Slide: the new label starts 230 pixels to one side and both labels move 230 / 6 per frame;
      // for the next item (dir -1) at 6 steps the new label is at 390 and the old at 160, at 3
      // steps at 275 and 45.
      int x = 160 - menuSlideDir * 230 * menuSlideSteps / 6;
      fontSprite.drawTextMode(screenGraphics, localize(menuItems[menuCursor] & 0xffff), x, 204, 3);
      if (menuPrevValue == 4) {
        fontSprite.colorMode = 2;
      } else {
        fontSprite.colorMode = 0;
      }

      int previousX = x + 230 * menuSlideDir;
      fontSprite.drawTextMode(screenGraphics, localize(menuPrevValue), previousX, 204, 3);
      --menuSlideSteps;
      if (menuSlideSteps == 0) {
        stateFrame = 0;
        menuSlideDir = 0;
      }
    }
  }

  /**
   * 0x1414 moves to the previous visible item and 0x2940 to the next, wrapping. Soft keys 0x10000
   * and 0x8000 take the last two entries and 0x4020 the highlighted item; each starts a 3-frame
   * blink, except that a single-item menu acts on a soft key at once.
   */
  private static void handleMenuSelection() {
    if (menuItemCount > 1) {
      if ((inputPressed & 0x1414) != 0) {
        playSound(-1);
        menuPrevValue = menuItems[menuCursor] & 0xffff;

        do {
          --menuCursor;
          if (menuCursor <= 0) {
            menuCursor = menuItems.length - 3;
          }
        } while ((menuItems[menuCursor] & 0x20000) != 0);

        menuBlinkFrame = 0;
        stateFrame = 0;
        menuSlideSteps = 6;
        menuSlideDir = 1;
      } else if ((inputPressed & 0x2940) != 0) {
        playSound(-1);
        menuPrevValue = menuItems[menuCursor] & 0xffff;

        do {
          ++menuCursor;
          if (menuCursor > menuItems.length - 3) {
            menuCursor = 1;
          }
        } while ((menuItems[menuCursor] & 0x20000) != 0);

        menuBlinkFrame = 0;
        stateFrame = 0;
        menuSlideSteps = 6;
        menuSlideDir = -1;
      }
    }

    if ((inputPressed & 0x10000) != 0) {
      if (menuItems[menuItems.length - 2] != 49) {
        playSound(-1);
        menuPendingAction = menuItems[menuItems.length - 2];
        menuTimer = 3;
        if (menuItemCount == 1) {
          handleMenuAction(menuPendingAction);
          return;
        }
      }
    } else if ((inputPressed & 0x8000) != 0) {
      if (menuItems[menuItems.length - 1] != 49) {
        playSound(-1);
        menuPendingAction = menuItems[menuItems.length - 1];
        menuTimer = 3;
        if (menuItemCount == 1) {
          handleMenuAction(menuPendingAction);
          return;
        }
      }
    } else if ((inputPressed & 0x4020) != 0 && menuItemCount > 1) {
      playSound(-1);
      menuPendingAction = menuItems[menuCursor];
      menuTimer = 3;
    }
  }

  /**
   * The painting flag drops a paint that starts while one is running. After pauseGame or
   * showNotify everything is redrawn and gameplay moves to the pause menu. If pauseGame arrives
   * during this paint, the frame is covered white until the next one.
   */
  public final void paint(Graphics graphics) {
    if (painting) {
      return;
    }
    painting = true;
    if (repaintPending) {
      stateFrame = 0;
      dirtyFlags = -1;
      switch (screenState) {
        case 8:
          if (endState == 0 && transitionText < 0) {
            pushState();
            screenState = 9;
            setMenuPage(3, 1);
            stateFrame = -1;
          }
          break;
        case 9:
          stateFrame = -1;
          break;
        default:
          break;
      }

      repaintPending = false;
    }

    renderFrame(graphics);
    if (repaintPending) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 320, 240);
    }

    painting = false;
  }

  /**
   * The next paint handles the redraw; only the sound stops now.
   */
  public final void pauseGame() {
    repaintPending = true;
    stopSound();
  }

  /**
   * Shows string 7 + stage and, except on levels 2 and 4, string 9 + stage, with a prompt blinking
   * every 8 frames. Any press except mask 0x100000 starts play.
   */
  private static void drawSplash() {
    if (stateFrame == 0) {
      setCanvasClip(0, 0, 320, 240);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 320, 240);
      fontSprite.colorMode = 0;
      fontSprite.drawTextMode(screenGraphics, getString(1, 7 + stageNumber), 160, 102, 17);
      if (currentLevel != 2 && currentLevel != 4) {
        fontSprite.drawTextMode(screenGraphics, getString(0, 9 + stageNumber), 160, 120, 17);
      }
    }

    if (stateFrame % 16 == 0) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 222, 320, 18);
    } else if (stateFrame % 16 == 8) {
      fontSprite.colorMode = 1;
      fontSprite.drawText(screenGraphics, getString(1, 22), 160, 238, 33);
    }

    ++stateFrame;
    if (inputPressed != 0 && (inputPressed & 0x100000) == 0) {
      applyFlags(8);
    }
  }

  // a stream may hand over fewer bytes than asked for in one read, so read until full or the end
  private static void readFully(InputStream stream, byte[] buffer) throws IOException {
    for (int read = 0, n; read < buffer.length && (n = stream.read(buffer, read, buffer.length - read)) > 0; read += n) {
    }
  }

  /**
   * One 3-byte record: highest stage reached, saved stage and vibration flag. Saving overwrites
   * the first record or adds one; loading without a record sets defaults. Signed bytes keep -1 and
   * -2 for savedStage. Exceptions are ignored and the store is closed afterwards.
   */
  private static void loadSaveRecord(boolean save) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("KK", true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (save) {
        byte[] record = new byte[3];
        record[0] = (byte) maxStageReached;
        record[1] = (byte) savedStage;
        record[2] = vibrateEnabled ? (byte) 1 : (byte) 0;
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), record, 0, record.length);
        } else {
          store.addRecord(record, 0, record.length);
        }
      } else if (records.hasNextElement()) {
        byte[] record = store.getRecord(records.nextRecordId());
        maxStageReached = record[0];
        savedStage = record[1];
        vibrateEnabled = record[2] != 0;
      } else {
        maxStageReached = 0;
        savedStage = -1;
        vibrateEnabled = true;
      }

      records.destroy();
    } catch (Exception e) {
    }

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

    System.gc();
  }

  /**
   * Forgets the checkpoint: position -1 makes loadLevelMap use the hero's placed start.
   */
  private static void resetLevelState() {
    savedX = -1;
    savedY = -1;
    facingLeft = false;
    savedCommand = 0;
    savedPendingType = -1;
    savedEntities = null;
    removedCount = 0;
    snapshotCount = 0;
    savedRemovedCount = 0;
    snapshotValid = false;
  }

  /**
   * Only for a snapshot of this stage: restores the removed slots and each saved actor's state,
   * matched by slot.
   */
  private static void restoreEntities() {
    if (lastStageNumber != stageNumber) {
      return;
    }

    for (int i = 0; i < savedRemovedCount; ++i) {
      removedSlots[i] = savedRemovedSlots[i];
    }

    removedCount = savedRemovedCount;

    for (int i = 0; i < entityCount; ++i) {
      for (int j = 0; j < snapshotCount; ++j) {
        if (savedEntities[j][0] == entities[i].slot) {
          entities[i].restoreState(savedEntities[j]);
        }
      }
    }

    pendingType = savedPendingType;
  }

  /**
   * Game thread: startup assets, intro, then the main loop until exit.
   */
  public final void run() {
    Thread.yield();
    loadStartupAssets();
    playIntroSequence();
    runLoop();
  }

  /**
   * Takes the checkpoint snapshot: the state of actors with type flags 37 or 65537 or bit
   * 0x200000, the removed slots and the objective type.
   */
  private static void saveEntities() {
    snapshotValid = true;
    lastStageNumber = stageNumber;
    snapshotCount = 0;
    savedEntities = new int[200][];

    for (int i = 0; i < entityCount; ++i) {
      if (entities[i].typeFlags == 37 || entities[i].typeFlags == 65537 || (entities[i].typeFlags & 0x200000) != 0) {
        savedEntities[snapshotCount] = entities[i].saveState();
        ++snapshotCount;
      }
    }

    for (int i = 0; i < removedCount; ++i) {
      savedRemovedSlots[i] = removedSlots[i];
    }

    savedRemovedCount = removedCount;
    savedPendingType = pendingType;
  }

  private static final void setGraphicsClip(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  private static final void setBufferClip(int x, int y, int width, int height) {
    tileBufferGraphics.setClip(x, y, width, height);
  }

  private static final void setCanvasClip(int x, int y, int width, int height) {
    screenGraphics.setClip(x, y, width, height);
  }

  /**
   * Resumes with a short input delay and a full redraw; on the menu, sound 0 starts again.
   */
  public final void showNotify() {
    setInputDelay(5);
    paused = false;
    repaintPending = true;
    if (screenState == 5) {
      playSound(0);
    }
  }

  /**
   * Two 3-pixel bands, each with a lighter centre line, at top and bottom.
   */
  private static void drawStripes(int top, int bottom) {
    screenGraphics.setColor(2630173);
    screenGraphics.fillRect(0, top - 1, 320, 3);
    screenGraphics.fillRect(0, bottom - 1, 320, 3);
    screenGraphics.setColor(3878952);
    screenGraphics.drawLine(0, top, 320, top);
    screenGraphics.drawLine(0, bottom, 320, bottom);
  }

  /**
   * Title loading screen: opening true starts with the bars opening, false first closes them over
   * 13 frames. The looping script 0 runs behind it.
   */
  private static void beginLoading(boolean opening) {
    screenState = 4;
    transitionFrameCounter = 0;
    if (opening) {
      transitionState = 1;
      stateFrame = 0;
    } else {
      transitionState = 2;
      stateFrame = 1;
    }

    startCutscene(0, true);
  }

  /**
   * State 1 moves the stripes 8 pixels apart per frame from frame 11 to 18, from 118 and 122 to 54
   * and 186, then switches to 3 and pops back to the menu state. State 2 closes from 14 and 226 to
   * 118 and 122 over 13 frames and then starts state 1.
   */
  private static void drawLoadingScreen() {
    SpriteSet logo;
    boolean hasLogo = (logo = sprites[28]) != null;
    if (stateFrame <= 0) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 320, 240);
      if (loadingSprite != null) {
        loadingSprite.drawFrame(screenGraphics, 0, 160, 120, 0, 0, 0);
      }
    }

    switch (transitionState) {
      case 0:
        stateFrame = 1;
        drawStripes(118, 122);
        if (hasLogo) {
          logo.drawFrame(screenGraphics, 0, 160, 122, 0, 0, 0);
          logo.drawFrame(screenGraphics, 1, 160, 182, 0, 0, 0);
        }
        break;
      case 1:
      case 3:
        if (transitionFrameCounter == 0) {
          fadeTop = 118;
          fadeBottom = 122;
        } else if (transitionFrameCounter >= 11 && transitionFrameCounter <= 18) {
          fadeTop -= 8;
          fadeBottom += 8;
        }

        updateCutscene();
        updateCamera();
        if (stateFrame <= 0) {
          setCanvasClip(0, 0, 320, 240);
          drawStripes(fadeTop, fadeBottom);
          if (hasLogo) {
            logo.drawFrame(screenGraphics, 1, 160, fadeBottom + 62, 0, 0, 0);
          }

          stateFrame = 1;
        }

        if (hasLogo) {
          logo.drawFrame(screenGraphics, 0, 160, fadeTop + 2, 0, 0, 0);
        }
        break;
      case 2:
        stateFrame = 1;
        if (transitionFrameCounter == 0) {
          fadeTop = 14;
          fadeBottom = 226;
        } else if (transitionFrameCounter >= 1 && transitionFrameCounter <= 13) {
          fadeTop += 8;
          fadeBottom -= 8;
        }

        setCanvasClip(0, 0, 320, 240);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 320, fadeTop - 1);
        screenGraphics.fillRect(0, fadeBottom + 1, 320, 240 - fadeBottom - 1);
        drawStripes(fadeTop, fadeBottom);
        if (hasLogo) {
          logo.drawFrame(screenGraphics, 0, 160, fadeTop + 2, 0, 0, 0);
          logo.drawFrame(screenGraphics, 1, 160, fadeBottom + 62, 0, 0, 0);
        }

        if (transitionFrameCounter >= 13) {
          beginLoading(true);
          break;
        }

        ++transitionFrameCounter;
        break;
      default:
        break;
    }

    if (transitionState == 1) {
      stateFrame = 0;
      ++transitionFrameCounter;
      if (transitionFrameCounter > 18) {
        transitionState = 3;
        popState();
      }
    }
  }

  /**
   * Restores the screen, menu page and cursor saved by pushState.
   */
  private static void popState() {
    screenState = stateStack[stackDepth];
    setMenuPage(stateStackPage[stackDepth], stateStackCursor[stackDepth]);
    --stackDepth;
    stateFrame = 0;
  }

  /**
   * Saves the screen, page and cursor; the new screen starts at cursor 1.
   */
  private static void pushState() {
    ++stackDepth;
    stateStack[stackDepth] = screenState;
    stateStackPage[stackDepth] = menuPage;
    stateStackCursor[stackDepth] = menuCursor;
    menuCursor = 1;
    stateFrame = 0;
  }

  private static void resetStateStack() {
    stackDepth = -1;
    stateFrame = 0;
  }

  public final void resumeDisplay() {
    Display.getDisplay(GloftKIKO.instance).setCurrent(this);
  }

  // without an offset table the strings are zero-terminated
  private static void setStringTables(int table, byte[] text, byte[] offsets) {
    // Either way stringOffsets holds the position after each string's terminator, as getString
    // expects: the bytes A, B, 0, C, 0 give offsets 3 and 5.
    stringBlobs[table] = text;
    if (offsets != null) {
      int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
      stringOffsets[table] = new short[count];
      int position = 2;

      for (int i = 0; i < count; ++i) {
        stringOffsets[table][i] = (short) ((offsets[position++] & 0xff) + ((offsets[position++] & 0xff) << 8));
      }
    } else {
      int count = 0;

      for (int i = 0; i < stringBlobs[table].length; ++i) {
        if (stringBlobs[table][i] == 0) {
          ++count;
        }
      }

      stringOffsets[table] = new short[count];
      int next = 0;

      for (int i = 0; i < stringBlobs[table].length; ++i) {
        if (stringBlobs[table][i] == 0) {
          stringOffsets[table][next++] = (short) (i + 1);
        }
      }
    }
  }

  static {
    // Masks of the menu key combination, in the order they must be pressed.
    keyMasks = new int[]{262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    arrowTargets = new Actor[8];
    loadedOnce = false;
    // Created once here, sized for 12 by 12 tiles of 22 pixels.
    tileBuffer = Image.createImage(264, 264);
    tileBufferGraphics = tileBuffer.getGraphics();
    // The backdrop and the scrolling tile buffer share one 264x264 image. A level therefore uses
    // either the backdrop drawn once by prerenderBackdrop, or the tile buffer refreshed by
    // updateCameraTiles, chosen by its row flag against the map width.
    backdropImage = tileBuffer;
    backdropGraphics = tileBufferGraphics;
    // Page 0 is the main menu, 1 stage select, 2 the sound and vibration options, 3 the pause
    // menu, 4 the exit confirmation, 5 the sound choice after the intro and 6 the return-to-menu
    // confirmation; page 7 only supplies labels to createEngine.
    menuTables = new int[][]{{49, 1, 2, 4, 3, 6, 7, 8, 49, 37}, {49, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 36, 37},
        {3, 20, 22, 36, 37}, {49, 24, 3, 6, 25, 26, 8, 36, 37}, {49, 27, 29, 28}, {49, 33, 35, 34},
        {49, 30, 32, 31}, {40, 41, 44, 45, 46, 47, 48, 42, 43}};
    // Eight levels of screen stack.
    stateStack = new int[8];
    stateStackPage = new int[8];
    stateStackCursor = new int[8];
    showLoadingText = false;
    colorBands = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    // 8 bands times 20 lines times 2 insets.
    starPoints = new int[320];
    stringBlobs = new byte[15][];
    stringOffsets = new short[15][];
  }
}
