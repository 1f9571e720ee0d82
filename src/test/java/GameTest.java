/*
 * Starts the game's jar in a headless emulator at 320 x 240 and drives it like a player, sending
 * key codes straight to the canvas's keyPressed and keyReleased and polling GameScreen's statics
 * until a wanted state shows. Tests run in name order on one running game, so each a test begins
 * on the screen the one before left, and the record store carries saved progress into later
 * asserts. The game's classes are reached by reflection through the MIDlet's class loader. The b
 * tests call game methods directly after pausing the game thread with freeze; the z test quits
 * last.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's jar once in MicroEmulator's Headless and walks it through its jobs with key
 * presses, each test starting where the previous one left the game; the rule tests (b) follow,
 * exit comes last. The game's classes live in the emulator's MIDlet class loader, so its state is
 * read by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  /**
   * Passed unchanged to the canvas; the names give the key each code stands for in these tests.
   */
  static final int RIGHT = -4, LEFT = -3, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
  static ClassLoader loader;
  static Object midlet;
  static Object canvas;
  /**
   * Set in a09 and read in a10, one of the ways later tests lean on earlier ones.
   */
  static int killedSlot;

  @BeforeClass
  public static void startGame() throws Exception {
    // The screen size matches the 320 x 240 that SpriteSet's text wrapping assumes.
    Headless.main(new String[] {"--resizableDevice", "320", "240", "target/kiko.jar"});
    waitFor("the MIDlet", 20, () -> MIDletBridge.getCurrentMIDlet() != null);
    midlet = MIDletBridge.getCurrentMIDlet();
    loader = midlet.getClass().getClassLoader();
    // Read through the game's loader, so keys reach the very object the game paints.
    canvas = cls("GloftKIKO").getField("gameScreen").get(null);
  }

  // ---- jobs ----

  @Test
  public void a01_startPlaysTheIntroToTheSoundPrompt() throws Exception {
    // Each wait starts when the last ends and polls every 20 ms, so a state shorter than a poll
    // could be missed.
    waitFor("the intro's flash", 5, () -> n("screenState") == 1);
    waitFor("the last credits page", 15, () -> n("screenState") == 2 && n("introPhase") == 2);
    waitFor("the sound prompt", 10, () -> onMenu(5));
    assertEquals(1, n("menuItemCount"));
  }

  @Test
  public void a02_soundPromptYesLoadsTheTitleAndOpensTheMainMenu() throws Exception {
    press(SOFT_L);
    waitFor("the title loading bars", 20, () -> n("screenState") == 4);
    waitFor("the main menu", 10, () -> onMenu(0));
    assertTrue(b("soundEnabled"));
    // Cursor 2 is where the menu starts while continue is hidden; a13 sees item 1 first once a
    // save exists.
    assertEquals("continue stays hidden without a save", 2, n("menuCursor"));
    // A filled slot 28 of the sprite array shows loading got through the sprites.
    assertNotNull("sprites and levels loaded", ((Object[]) g("sprites"))[28]);
  }

  @Test
  public void a03_soundsComeFromTheSoundPack() throws Exception {
    Object[] players = (Object[]) g("players");
    Class<?> player = cls("javax.microedition.media.Player");
    for (int i = 0; i < 22; i++) {
      assertNotNull("player " + i, players[i]);
      assertEquals("audio/midi", player.getMethod("getContentType").invoke(players[i]));
      // MMAPI's PREFETCHED is 300 and STARTED 400, so each player must be at least prefetched.
      assertTrue((Integer) player.getMethod("getState").invoke(players[i]) >= 300);
    }
    assertEquals("the title music plays", 0, n("currentSoundIndex"));
  }

  @Test
  public void a04_mainMenuBrowsesAndSelects() throws Exception {
    // Item ids are the low 16 bits of menuItems at the cursor. From the starting item RIGHT gives
    // 4, two LEFTs come back and wrap to 8, and three RIGHTs go 8, starting item, 4, 3.
    menu(RIGHT);
    assertEquals(4, item());
    menu(LEFT, LEFT);
    assertEquals("wraps past the hidden continue", 8, item());
    menu(RIGHT, RIGHT, RIGHT);
    assertEquals(3, item());
    menu(FIRE);
    waitFor("the options page", 3, () -> onMenu(2));
  }

  @Test
  public void a05_optionsToggleSoundAndVibrationAndSaveVibration() throws Exception {
    // FIRE on the first options row toggles sound, checked both ways.
    menu(FIRE);
    waitFor("sound off", 2, () -> !b("soundEnabled"));
    menu(FIRE);
    waitFor("sound on", 2, () -> b("soundEnabled"));
    menu(RIGHT, FIRE);
    waitFor("vibration off", 2, () -> !b("vibrateEnabled"));
    // Byte 2 of the saved record holds vibration; it stays 0 for a13.
    assertEquals("saved", 0, record()[2]);
    // SOFT_R goes back with the main menu's cursor still on item 3.
    menu(SOFT_R);
    waitFor("the main menu", 3, () -> onMenu(0));
    assertEquals(3, item());
  }

  @Test
  public void a06_helpAndAboutPageThroughTheirTexts() throws Exception {
    // The help text is string 25; each RIGHT turns a page, counted by introPhase, and the fifth
    // closes help.
    menu(RIGHT, SOFT_L);
    waitFor("help", 2, () -> n("screenState") == 11 && n("selectedIndex") == 25);
    for (int page = 1; page <= 4; page++) {
      press(RIGHT);
      assertEquals(page, n("introPhase"));
    }
    press(RIGHT);
    waitFor("help closed past its last page", 2, () -> onMenu(0));
    menu(RIGHT, FIRE);
    waitFor("about", 2, () -> n("screenState") == 11 && n("selectedIndex") == 30);
    try (JarFile jar = new JarFile("target/kiko.jar")) {
      assertEquals(jar.getManifest().getMainAttributes().getValue("MIDlet-Version"), g("appVersion"));
    }
    // The about text is string 30 of table 1.
    assertTrue("the version page has its marker", ((String) call("getString", 1, 30)).contains("*"));
    press(RIGHT);
    assertEquals("the version page was drawn and left", 1, n("introPhase"));
    press(SOFT_L);
    waitFor("the main menu", 2, () -> onMenu(0));
  }

  @Test
  public void a07_moreGamesOpensThePromotionAndComesBack() throws Exception {
    // Three LEFTs from the about item land on 4.
    menu(LEFT, LEFT, LEFT);
    assertEquals(4, item());
    // Taken before FIRE so the depth after SOFT_R can be compared.
    int depth = n("stackDepth");
    menu(FIRE);
    // A set engine shows the promotion page is live; it must be null again on return.
    waitFor("more games", 2, () -> n("screenState") == 13 && n("menuPage") == 7 && g("engine") != null);
    press(SOFT_R);
    waitFor("the main menu", 2, () -> onMenu(0) && g("engine") == null);
    assertEquals(4, item());
    assertEquals("the page's pushed state is dropped", depth, n("stackDepth"));
  }

  @Test
  public void a08_newGameReachesPlayOnStage0() throws Exception {
    // From item 4 one LEFT reaches new game.
    menu(LEFT, FIRE);
    waitFor("stage 0 loading", 2, () -> n("screenState") == 6 && n("stageNumber") == 0);
    waitFor("the stage title", 15, () -> n("screenState") == 7);
    // Byte 1 of the record is the saved stage.
    assertEquals("the stage is saved", 0, record()[1]);
    press(FIRE);
    waitFor("the opening", 3, () -> n("screenState") == 8 && b("inScript"));
    skipOpening();
    Object hero = g("hero");
    assertSame(hero, cls("Actor").getField("playerActor").get(null));
    assertEquals(0, n("currentLevel"));
    // ammo reads slot 14 of the hero's values.
    assertEquals(50, ammo(hero));
  }

  @Test
  public void a09_playingMovesHurtsKillsAndPicksUp() throws Exception {
    Object hero = g("hero");
    int x = f(hero, "posX");
    hold(RIGHT, 600);
    // Positions are scaled by 256, so 8 << 8 is 8 units.
    assertTrue("walks right", f(hero, "posX") > x + (8 << 8));

    Object enemy = ((Object[]) g("enemies"))[0];
    // moveTo writes the fields directly, so the hero lands on the enemy without walking there.
    moveTo(hero, f(enemy, "posX"), f(enemy, "posY"));
    waitFor("contact damage", 3, () -> f(hero, "health") < 100);

    moveTo(hero, f(enemy, "posX") - (40 << 8), f(enemy, "posY"));
    sleep(500);
    // Standing 40 units left and tapping RIGHT turns the hero to face the enemy before firing.
    hold(RIGHT, 100);
    // At most eight shots 300 ms apart, stopping once health reaches 0.
    for (int i = 0; i < 8 && f(enemy, "health") > 0; i++) {
      press(FIRE);
      sleep(300);
    }
    assertTrue("shots cost ammunition", ammo(hero) < 50);
    waitFor("the enemy dies and is removed", 5, () -> (f(enemy, "stateFlags") & 0x1000) != 0);
    // Kept so a10 can check the enemy is not spawned again.
    killedSlot = f(enemy, "slot");

    Object pickup = null;
    // Takes the last pickup of type 5; collecting it must drop the count by one and raise health.
    for (int i = 0; i < n("pickupCount"); i++) {
      Object p = ((Object[]) g("pickups"))[i];
      if ((f(p, "typeFlags") & 0xff) == 5) {
        pickup = p;
      }
    }
    int health = f(hero, "health");
    int count = n("pickupCount");
    moveTo(hero, f(pickup, "posX"), f(pickup, "posY"));
    waitFor("the health pickup", 3, () -> n("pickupCount") == count - 1);
    assertTrue(f(hero, "health") > health);
  }

  @Test
  public void a10_deathRetriesFromTheCheckpointAndUndoesTileFlags() throws Exception {
    Object hero = g("hero");
    Object checkpoint = marker(1);
    // Standing 8 units past marker kind 1 makes the game take its snapshot and set savedX.
    moveTo(hero, f(checkpoint, "posX") + (8 << 8), f(checkpoint, "posY"));
    waitFor("the checkpoint", 3, () -> b("snapshotValid"));
    int savedX = n("savedX");

    int[] hazard = find(4);
    // Layer 0 of tileFlags is held so the test sees it restored in place.
    byte[] flags = (byte[]) Array.get(g("tileFlags"), 0);
    // Column 0 of row 11, the tile setTileFlag(0, 11, 8) changes.
    int tile = 11 * n("mapWidth");
    byte before = flags[tile];
    call("setTileFlag", 0, 11, 8);
    assertNotEquals(before, flags[tile]);

    set(hero, "health", 5);
    // With health 5 the hazard finishes the hero; the tile is centred by 16 * x + 8, then scaled
    // by 256.
    moveTo(hero, (hazard[0] * 16 + 8) << 8, hazard[1] * 16 << 8);
    waitFor("the retry screen", 6, () -> n("transitionText") == 0 && n("transitionType") == 1);
    press(FIRE);
    // A new hero object shows the stage was rebuilt from the snapshot.
    waitFor("play again", 3, () -> n("screenState") == 8 && n("transitionText") < 0 && g("hero") != hero);
    Object again = g("hero");
    assertFalse("no opening after a checkpoint", b("inScript"));
    assertEquals(savedX, f(again, "posX"));
    assertEquals(100, f(again, "health"));
    assertEquals("tile flags undone", before, flags[tile]);
    // No live entity may use the slot of the enemy killed in a09.
    for (int i = 0; i < n("entityCount"); i++) {
      assertNotEquals("a dead enemy stays dead", killedSlot, f(((Object[]) g("entities"))[i], "slot"));
    }
  }

  @Test
  public void a11_stageExitLoadsTheNextStage() throws Exception {
    // Marker kind 0 is the stage exit.
    Object exit = marker(0);
    moveTo(g("hero"), f(exit, "posX") + (8 << 8), f(exit, "posY"));
    waitFor("the stage result", 3, () -> n("transitionText") >= 0 && n("transitionType") == 5);
    assertEquals(1, n("maxStageReached"));
    // Byte 0 of the record is the furthest stage reached.
    assertEquals("progress saved", 1, record()[0]);
    press(FIRE);
    waitFor("stage 1 loading", 2, () -> n("screenState") == 6 && n("stageNumber") == 1);
    waitFor("the stage title", 15, () -> n("screenState") == 7);
    assertEquals(1, record()[1]);
  }

  @Test
  public void a12_pauseMenuResumesAndLeadsToTheMainMenu() throws Exception {
    press(FIRE);
    skipOpening();
    press(SOFT_L);
    waitFor("the pause menu", 2, () -> n("screenState") == 9 && n("menuPage") == 3);
    // RIGHT then LEFT returns to the first pause item, 24.
    press(RIGHT, LEFT);
    assertEquals(24, item());
    press(FIRE);
    waitFor("resumed", 2, () -> n("screenState") == 8);
    Object hero = g("hero");
    int x = f(hero, "posX");
    hold(RIGHT, 400);
    assertTrue("plays on", f(hero, "posX") > x);
    toMainMenu();
  }

  @Test
  public void a13_continueStartsTheSavedStage() throws Exception {
    // Progress 1 and stage 1 from a11, vibration 0 from a05.
    assertArrayEquals(new byte[] {1, 1, 0}, record());
    assertEquals("continue is shown first", 1, item());
    menu(FIRE);
    waitFor("stage 1 loading", 2, () -> n("screenState") == 6 && n("stageNumber") == 1);
    waitFor("the stage title", 15, () -> n("screenState") == 7);
    press(FIRE);
    skipOpening();
    assertEquals(1, n("currentLevel"));
    toMainMenu();
  }

  @Test
  public void a14_unlockSequenceOpensEveryStage() throws Exception {
    // Key codes typed on the main menu; they raise maxStageReached to 10 and show message 23.
    press(42, 35, 49, 57, 56, 51, 50, 55, 35);
    waitFor("the unlock message", 2, () -> n("transitionText") == 23);
    assertEquals(10, n("maxStageReached"));
    press(FIRE);
    waitFor("the title loading", 10, () -> n("screenState") == 6);
    waitFor("the main menu", 10, () -> onMenu(0));
  }

  @Test
  public void a15_stageSelectStartsTheChosenStage() throws Exception {
    menu(RIGHT, FIRE);
    waitFor("the stage list", 2, () -> onMenu(1));
    // Eleven items once maxStageReached is 10.
    assertEquals(11, n("menuItemCount"));
    menu(LEFT);
    // One LEFT lands on item 19, which loads stage 10.
    assertEquals(19, item());
    menu(FIRE);
    waitFor("stage 10 loading", 2, () -> n("screenState") == 6 && n("stageNumber") == 10);
    waitFor("the stage title", 15, () -> n("screenState") == 7);
  }

  @Test
  public void a16_stage10EndsInGameComplete() throws Exception {
    press(FIRE);
    waitFor("play", 3, () -> n("screenState") == 8);
    // Key code 57 during play on stage 10 leads straight to the game-complete message.
    press(57);
    waitFor("game complete", 3, () -> n("transitionText") == 18 && n("transitionType") == 3);
    // A saved stage of -2 follows the end, and continue then stays hidden.
    assertEquals(-2, record()[1]);
    press(FIRE);
    waitFor("the title loading", 10, () -> n("screenState") == 6);
    waitFor("the main menu", 10, () -> onMenu(0));
    assertEquals("no continue after the end", 2, n("menuCursor"));
  }

  // ---- rules ----

  @Test
  public void b01_packsCompressAndStreamForwardOnly() throws Exception {
    // A fixed seed, then a 600-byte run and two copies of earlier data give the packer runs and
    // repeats; empty input and four equal bytes test the edges.
    Random random = new Random(7);
    byte[] data = new byte[3000];
    random.nextBytes(data);
    Arrays.fill(data, 300, 900, (byte) 9);
    System.arraycopy(data, 0, data, 1000, 300);
    System.arraycopy(data, 0, data, 2600, 400);
    for (byte[] in : new byte[][] {data, new byte[0], {0x41, 0x41, 0x41, 0x41}}) {
      byte[] packed = PackBuilder.compress(in);
      assertTrue(SpriteSet.isCompressed(packed));
      assertArrayEquals(in, SpriteSet.decompress(packed));
    }
    // 1300 of the 3000 bytes repeat, so the bound is met only if the packer finds them.
    assertTrue(PackBuilder.compress(data).length < 2500);
    // A first byte other than the marker is not packed.
    assertFalse(SpriteSet.isCompressed(new byte[] {0x41, 0, 0, 0, 0}));

    freeze(true);
    try {
      // Opens level pack /l as a forward-only stream.
      call("openPack", "/l", false);
      // resource streams may hand over fewer bytes a call than asked for
      set(null, "packStream", new FilterInputStream((InputStream) g("packStream")) {
        public int read(byte[] b, int off, int len) throws IOException {
          return super.read(b, off, Math.min(len, 64));
        }

        public long skip(long n) throws IOException {
          return super.skip(Math.min(n, 64));
        }
      });
      // Reading asset 5 also fills entityData; asset 3 then lies behind the stream and gives null,
      // while 6 further on still reads.
      byte[] entities = (byte[]) call("readAsset", 5, false);
      assertArrayEquals(entities, (byte[]) Array.get(g("entityData"), 0));
      assertNull("a streamed pack cannot go back", call("readAsset", 3, false));
      assertArrayEquals((byte[]) call("readAsset", 6, false), (byte[]) Array.get(g("entityScripts"), 0));
      // /t0 is opened with caching on.
      call("openPack", "/t0", true);
      byte[] copy = (byte[]) call("readAsset", 0, true);
      assertTrue("kept packed in the cache", SpriteSet.isCompressed((byte[]) Array.get(g("packCache"), 0)));
      byte[] cached = (byte[]) call("readAsset", 0, false);
      assertArrayEquals(copy, cached);
      // The uncached read hands back the very array held in packCache[0].
      assertSame(cached, Array.get(g("packCache"), 0));
      call("unloadAssets");
    } finally {
      // Always unfreezes, so later tests get a running game even after a failure.
      freeze(false);
    }
  }

  @Test
  public void b02_stringTablesWithAndWithoutOffsets() throws Exception {
    // Two zero-ended strings and two more zero bytes.
    byte[] text = "AB\0CDE\0\0".getBytes("UTF-8");
    // Both forms, with offsets and with null, must give the same strings; indices past the table
    // or below 0 give an empty string.
    for (byte[] offsets : new byte[][] {{3, 0, 3, 0, 7, 0, 8, 0}, null}) {
      call("setStringTables", 2, text, offsets);
      assertEquals("AB", call("getString", 2, 0));
      assertEquals("CDE", call("getString", 2, 1));
      assertEquals("", call("getString", 2, 2));
      assertEquals("", call("getString", 2, 3));
      assertEquals("", call("getString", 2, -1));
    }
  }

  @Test
  public void b03_textAnchorsAndWrapping() throws Exception {
    freeze(true);
    try {
      Object font = g("fontSprite");
      Object image = cls("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class).invoke(null, 320, 240);
      // 0, 1, 0 are FACE_SYSTEM, STYLE_BOLD and SIZE_MEDIUM, the font prepare picks, so h is the
      // line height used.
      int h = (Integer) invoke(cls("javax.microedition.lcdui.Font").getMethod("getFont", int.class, int.class, int.class)
          .invoke(null, 0, 1, 0), "getHeight");
      // Anchors: 17 is HCENTER | TOP, 3 HCENTER | VCENTER, 40 RIGHT | BOTTOM, 36 LEFT | BOTTOM.
      // Centred at 160, the lit box's left plus right must come to about 320.
      int[] box = text(font, image, "HELLO", 160, 50, 999, 17);
      assertTrue(Arrays.toString(box), box[1] >= 50 && box[1] < 50 + h && Math.abs(box[0] + box[2] - 320) <= 3);
      int width = cls("SpriteSet").getField("lastTextWidth").getInt(null);
      // The lit width may fall short of the measured width by up to 4 px.
      assertTrue(width + " against " + box[2], width >= box[2] - box[0] && width <= box[2] - box[0] + 4);
      box = text(font, image, "AB\nCD", 160, 120, 999, 3);
      // Two lines centred on 120 must start between one and half a line height above it.
      assertTrue(Arrays.toString(box), box[1] >= 120 - h && box[1] < 120 - h / 2 && box[3] > 120 + h / 4 && box[3] <= 120 + h);
      box = text(font, image, "HELLO", 318, 238, 999, 40);
      // RIGHT | BOTTOM at 318, 238 puts the right edge within 4 px left of x and the bottom within
      // a line above y.
      assertTrue(Arrays.toString(box), box[2] <= 318 && box[2] > 314 && box[3] <= 238 && box[3] > 238 - h);
      box = text(font, image, "HELLO", 2, 238, 999, 36);
      assertTrue(Arrays.toString(box), box[0] >= 2 && box[0] < 6 && box[3] <= 238 && box[3] > 238 - h);
      box = text(font, image, "ONE TWO THREE FOUR FIVE SIX SEVEN", 160, 10, 100, 17);
      // Width 100 forces the seven words onto more than two lines.
      assertTrue(Arrays.toString(box), box[2] - box[0] <= 100 && box[3] - box[1] > 2 * h);
    } finally {
      freeze(false);
    }
  }

  // ---- the end ----

  @Test
  public void z_exitEndsTheMIDlet() throws Exception {
    // Loops until the cursor is on item 8, the exit.
    while (item() != 8) {
      menu(LEFT);
    }
    menu(FIRE);
    waitFor("the quit question", 2, () -> onMenu(4));
    press(SOFT_L);
    // screenState 0 and no MIDlet context show the game ended itself.
    waitFor("the MIDlet destroyed", 5, () -> n("screenState") == 0
        && MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null);
  }

  // ---- helpers ----

  interface Cond {
    boolean ok() throws Exception;
  }

  static void waitFor(String what, double seconds, Cond cond) throws Exception {
    // On timeout the message lists a few GameScreen statics, skipped if the loader was never set.
    long end = System.currentTimeMillis() + (long) (seconds * 1000);
    while (!cond.ok()) {
      if (System.currentTimeMillis() > end) {
        String state = "";
        for (String name : new String[] {"screenState", "menuPage", "menuCursor", "transitionText"}) {
          state += loader == null ? "" : ", " + name + " " + g(name);
        }
        fail("timed out after " + seconds + " s waiting for " + what + state);
      }
      sleep(20);
    }
  }

  static void sleep(long ms) throws InterruptedException {
    Thread.sleep(ms);
  }

  // a key reaches the game only once the input delay is over, and must stay down for a frame or two
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      // 200 ms down and 150 ms up per key.
      hold(key, 200);
      sleep(150);
    }
  }

  static void hold(int key, long ms) throws Exception {
    // The key goes in only once inputDelay is 0, so it is not dropped.
    waitFor("input", 3, () -> n("inputDelay") == 0);
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
    sleep(ms);
    canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
  }

  // menus ignore keys while a label slides or the arrows animate; a soft key acts at once and
  // leaves the menu's timer behind
  static void menu(int... keys) throws Exception {
    for (int key : keys) {
      // No slide and a zero timer before each key.
      waitFor("an idle menu", 3, () -> n("menuSlideSteps") == 0 && n("menuTimer") == 0);
      press(key);
    }
    // The closing wait also accepts leaving the menu or a timer below 0, which a soft key can
    // leave.
    waitFor("an idle menu", 3, () -> n("screenState") != 5 || n("menuSlideSteps") == 0 && n("menuTimer") <= 0);
  }

  static boolean onMenu(int page) throws Exception {
    // A zero timer means the page has finished opening.
    return n("screenState") == 5 && n("menuPage") == page && n("menuTimer") == 0;
  }

  static int item() throws Exception {
    return ((int[]) g("menuItems"))[n("menuCursor")] & 0xffff;
  }

  static void skipOpening() throws Exception {
    waitFor("play", 3, () -> n("screenState") == 8);
    // At most ten presses, in case the script does not end.
    for (int i = 0; i < 10 && b("inScript"); i++) {
      press(FIRE);
    }
    assertFalse("the opening is skipped", b("inScript"));
  }

  // pause, "main menu", yes
  static void toMainMenu() throws Exception {
    press(SOFT_L);
    waitFor("the pause menu", 2, () -> n("screenState") == 9);
    // Item 26 is the pause menu's main-menu entry; loops until the cursor reaches it.
    while (item() != 26) {
      press(RIGHT);
    }
    press(FIRE);
    waitFor("the question", 2, () -> n("menuPage") == 6);
    press(SOFT_L);
    waitFor("the main menu", 10, () -> onMenu(0));
  }

  /**
   * Sets position fields directly, bypassing movement and collision; the game reacts on its next
   * update.
   */
  static void moveTo(Object actor, int x, int y) throws Exception {
    set(actor, "posX", x);
    set(actor, "posY", y);
  }

  static int ammo(Object hero) throws Exception {
    return ((int[]) field(hero.getClass(), "values").get(hero))[14];
  }

  // the stage's marker of this kind
  static Object marker(int kind) throws Exception {
    for (int i = 0; i < n("entityCount"); i++) {
      Object e = ((Object[]) g("entities"))[i];
      // Markers are entities with exactly this typeFlags value; param[2] gives the kind.
      if (f(e, "typeFlags") == 4194325 && ((int[]) field(e.getClass(), "param").get(e))[2] == kind) {
        return e;
      }
    }
    throw new AssertionError("no marker of kind " + kind);
  }

  // the first tile of this type, column and row
  static int[] find(int type) throws Exception {
    for (int y = 0; y < n("mapHeight"); y++) {
      for (int x = 0; x < n("mapWidth"); x++) {
        // Scans row by row, so the first match is the topmost, then leftmost.
        if ((Integer) call("getTileType", x, y) == type) {
          return new int[] {x, y};
        }
      }
    }
    throw new AssertionError("no tile of type " + type);
  }

  // the record store "KK" as the game saved it
  static byte[] record() throws Exception {
    Class<?> store = cls("javax.microedition.rms.RecordStore");
    // false: the store must already exist; a missing one throws instead of being created.
    Object rs = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "KK", false);
    try {
      return (byte[]) store.getMethod("getRecord", int.class).invoke(rs, 1);
    } finally {
      store.getMethod("closeRecordStore").invoke(rs);
    }
  }

  // the game thread stops painting, so the rule tests own the shared statics
  static void freeze(boolean on) throws Exception {
    set(null, "paused", on);
    // 300 ms lets a frame in progress finish before the test touches shared statics.
    sleep(300);
  }

  // draws text on black and returns the box of the lit pixels: left, top, right, bottom (exclusive)
  static int[] text(Object font, Object image, String s, int x, int y, int width, int anchor) throws Exception {
    Object graphics = invoke(image, "getGraphics");
    invoke(graphics, "setColor", 0);
    invoke(graphics, "fillRect", 0, 0, 320, 240);
    invoke(font, "drawTextWrapped", graphics, s, x, y, width, anchor);
    int[] rgb = new int[320 * 240];
    invoke(image, "getRGB", rgb, 0, 320, 0, 0, 320, 240);
    // Starts inverted, so text that lights nothing returns {320, 240, 0, 0}.
    int[] box = {320, 240, 0, 0};
    for (int i = 0; i < rgb.length; i++) {
      // Only RGB is tested; the black fill has 0 there.
      if ((rgb[i] & 0xffffff) != 0) {
        box[0] = Math.min(box[0], i % 320);
        box[1] = Math.min(box[1], i / 320);
        box[2] = Math.max(box[2], i % 320 + 1);
        box[3] = Math.max(box[3], i / 320 + 1);
      }
    }
    return box;
  }

  // ---- reflection through the MIDlet's class loader ----

  static Class<?> cls(String name) throws Exception {
    // true initializes the class, running its static setup inside the game's loader.
    return Class.forName(name, true, loader);
  }

  static Field field(Class<?> c, String name) throws Exception {
    Field field = c.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  // GameScreen's statics
  static Object g(String name) throws Exception {
    return field(cls("GameScreen"), name).get(null);
  }

  static int n(String name) throws Exception {
    return ((Number) g(name)).intValue();
  }

  static boolean b(String name) throws Exception {
    return (Boolean) g(name);
  }

  static int f(Object o, String name) throws Exception {
    return field(o.getClass(), name).getInt(o);
  }

  // o null: a GameScreen static
  static void set(Object o, String name, Object value) throws Exception {
    field(o == null ? cls("GameScreen") : o.getClass(), name).set(o, value);
  }

  static Object call(String name, Object... args) throws Exception {
    return invoke(cls("GameScreen"), name, args);
  }

  // a Class target calls a static method; private ones and inherited ones are found too
  static Object invoke(Object target, String name, Object... args) throws Exception {
    boolean isStatic = target instanceof Class;
    // Walks up the superclasses so inherited methods are found.
    for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Matches by name and argument count only; among overloads with the same count the first
        // listed wins, and getDeclaredMethods gives no set order. Boxed arguments are unboxed by
        // invoke.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(isStatic ? null : target, args);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }
}
