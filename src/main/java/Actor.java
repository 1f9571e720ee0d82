/*
 * Runs every actor of a stage. An actor is built from a map record or by a script and registers
 * with GameScreen, which then calls update for animation and bookkeeping, lateUpdate for the
 * behaviour of its type id, collide for contact with the hero, and draw. Positions are 8.8 fixed
 * point with 16 units to a tile, so >> 12 gives a tile column or row, and draw scales units to 22
 * pixels a tile. The static role fields let actors find the heroes, the partner and the boss.
 * actingEnemies counts the enemies that hold one of the limit action slots. For tile types from
 * GameScreen.getTileType, this code treats 1 as solid, 2 as a platform, 3 as a ladder and 4 as a
 * hazard.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a stage: the heroes, the partner, enemies, the boss, pickups, markers (trigger
 * zones), doors, shots, background decoration and the actors scripts spawn. Positions are 8.8
 * world units, 16 to a tile, at the actor's feet (bottom centre; a marker's is its bottom left).
 * The low byte of typeFlags, the type id, picks the behaviour.
 */
public final class Actor {
  public static Actor playerActor;
  public static Actor mainHero;
  public static Actor partnerActor;
  /**
   * targetActor and bossActor are set to the boss only when its constructor finds it last in the
   * entity list.
   */
  public static Actor targetActor;
  /**
   * The most recently built critter (type 26).
   */
  public static Actor pendingActor;
  public static Actor rideActor;
  public static Actor bossActor;
  public static Actor bonusActor;
  public static Actor spawnSource;
  public static Actor lastActor;
  public static int objectiveCount;
  /**
   * Enemies holding an action slot. updateEnemy takes a slot only while fewer than limit are held;
   * leaving range or dying gives it back.
   */
  public static int actingEnemies;
  /**
   * When set, draw skips hurt actors on two frames out of every four.
   */
  public static boolean fastBlit;
  /**
   * Sine values for 0 to 180 degrees, with 256 standing for 1.0.
   */
  public static short[] sinTable;
  private static int limit;
  /**
   * Shared by every actor, so addScore on any actor adds to the same total.
   */
  private static int score;
  // Box sizes in px (w, h) of sprite sets 0..16; the script props 17..26 are 22 x 22.
  private static final byte[] boxes = {22, 40, 20, 34, 22, 30, 22, 22, 44, 55, 14, 14, 14, 14, 22, 38, 16, 16, 8, 4,
      16, 16, 6, 30, 20, 36, 0, 0, 12, 10, 22, 66, 30, 30};

  public int health = 100;
  /**
   * values[14] is the player hero's ammunition; type 20 reads values[0] and values[1] as a target
   * position.
   */
  public int[] values = new int[24];
  /**
   * 4 is the normal mode and 13 means a minigame holds the hero. A marker uses 4 for untaken and 0
   * for taken, and a door uses 1 for open.
   */
  public int mode = 4;
  public int subMode;
  public int timer;
  public int phase;
  public int subPhase;
  public int sequenceId;
  public int sequenceFrame;
  /**
   * At 0, update copies the actor's own animation into sequenceId and sequenceFrame; a negative
   * value makes draw show those two instead.
   */
  public int sequenceState;
  public Actor body;
  public int slot;
  public int layer;
  public int id;
  public int typeFlags;
  /**
   * Bit 0 means facing left. 0x1000 takes the actor out of update, collide, strike and isActive.
   * 0x8000 marks an objective that has been counted.
   */
  public int stateFlags;
  public int posX;
  public int posY;

  // type id, or -1 for a script prop
  private int kind;
  private int sprite;
  private int anim;
  private int frame;
  private int frameTime;
  private boolean finished;
  private int velX;
  private int velY;
  private boolean onGround;
  /**
   * Box size in 8.8 units, converted by setBox from pixels at 22 pixels a tile.
   */
  private int boxW;
  private int boxH;
  // record fields p0..p6
  private int[] param = new int[7];
  /**
   * Starting x, the centre of a patrol.
   */
  private int homeX;
  /**
   * Frames of invulnerability left after a hit; update counts it down.
   */
  private int hurtTime;
  /**
   * Counts down from 8 after an attack, and the next attack needs it at 0.
   */
  private int attackTime;
  /**
   * True while this enemy holds an action slot.
   */
  private boolean acting;
  /**
   * True once updateHeld has started the slide, so free undoes it only once.
   */
  private boolean held;
  /**
   * Whether the low-health bars are currently shown.
   */
  private boolean lowShown;

  /**
   * A map or script entity; x, y in whole units. The role statics are set only once addEntity has
   * taken the actor, since a boss removed before the checkpoint is not spawned again.
   */
  public Actor(int typeFlags, int variant, int x, int y, int[] params) {
    this.typeFlags = typeFlags;
    kind = typeFlags & 0xff;
    // Whole units become 8.8, so x = 5 gives 0x500.
    posX = x << 8;
    posY = y << 8;
    homeX = posX;
    // When given, params must hold at least seven values: bit 0 of p0 sets facing left and p1
    // becomes the id.
    if (params != null) {
      System.arraycopy(params, 0, param, 0, 7);
      stateFlags = params[0] & 1;
      id = params[1];
    }

    // The critter draws with set 14, and chasers and grabbers with set 3.
    sprite = kind == 26 ? 14 : kind == 25 && param[2] > 0 ? 3 : variant;
    setBox(sprite);
    layer = 3;
    // Heroes (0x20000), the boss and shots draw on layer 4; markers, doors and pickups (0x80000)
    // on 2; type 10 on 0; everything else on 3.
    if ((typeFlags & 0x20000) != 0 || kind == 1 || kind == 9) {
      layer = 4;
    } else if (kind == 21 || kind == 37 || (typeFlags & 0x80000) != 0) {
      layer = 2;
    } else if (kind == 10) {
      layer = 0;
    }

    switch (kind) {
      case 1:
        // The boss has 500 health on level 5 and 700 elsewhere.
        health = GameScreen.currentLevel == 5 ? 500 : 700;
        break;
      case 2:
        // The player hero starts with 50 ammunition, the same cap that pickups respect.
        values[14] = 50;
        break;
      case 21:
        // the zone is p3 x p4 tiles
        boxW = param[3] << 12;
        boxH = param[4] << 12;
        // The checkpoint the hero is placed at is already taken.
        if (param[2] == 1 && GameScreen.savedX == posX && GameScreen.savedY == posY) {
          mode = 0;
          anim = 1;
        }
        break;
      case 25:
        // p4 sets the enemy's health, and 0 falls back to 30.
        health = param[4] > 0 ? param[4] : 30;
        break;
      case 26:
        // a script's command 232 removes the last critter spawned
        pendingActor = this;
        // walks away from the hero
        if (GameScreen.hero != null && GameScreen.hero.posX > posX) {
          stateFlags |= 1;
        }
        break;
      default:
        break;
    }

    GameScreen.addEntity(this);
    lastActor = this;
    // The first actor of a map load drops the objective arrows of the previous world.
    if (slot == 1) {
      for (int i = 0; i < 8; ++i) {
        GameScreen.arrowTargets[i] = null;
      }
    }

    if (kind == 2) {
      playerActor = this;
    } else if (kind == 4) {
      mainHero = this;
    } else if (kind == 3) {
      partnerActor = this;
    } else if (kind == 1 && GameScreen.entityCount > 0 && GameScreen.entities[GameScreen.entityCount - 1] == this) {
      targetActor = this;
      bossActor = this;
    }
  }

  /**
   * A plain animated actor for scripts; it is in no entity list, so it only animates and draws.
   */
  public Actor(int sprite, int x, int y, int layer) {
    // Type -1 matches no case in lateUpdate or collide. Sprite numbers from 17 up get a box of one
    // tile.
    kind = -1;
    this.sprite = sprite;
    setBox(sprite);
    posX = x << 8;
    posY = y << 8;
    this.layer = layer;
  }

  public static int sin(int deg) {
    // Folds any angle into 0 to 359: -90 becomes 270 and reads -sinTable[90], which is -256.
    deg %= 360;
    if (deg < 0) {
      deg += 360;
    }

    return deg <= 180 ? sinTable[deg] : -sinTable[deg - 180];
  }

  public static int cos(int deg) {
    // cos(0) is sin(90), which is 256.
    return sin(deg + 90);
  }

  public static void setLimit(int n) {
    limit = n;
  }

  // after a cutscene every entity shows its own animation again
  public static void clearAllActors() {
    for (int i = 0; i < GameScreen.entityCount; ++i) {
      GameScreen.entities[i].sequenceState = 0;
    }
  }

  // x, y in 8.8
  public void placeAt(int x, int y, boolean facingLeft) {
    posX = x;
    posY = y;
    stateFlags = facingLeft ? stateFlags | 1 : stateFlags & ~1;
  }

  public void addScore(int points, int n) {
    score += points * n;
  }

  public void setAnim(int anim) {
    // Setting the current animation again keeps its frame, so calling this every frame does not
    // restart the animation.
    if (this.anim != anim) {
      this.anim = anim;
      reset();
    }
  }

  public void reset() {
    frame = 0;
    frameTime = 0;
    finished = false;
  }

  public boolean isFinished() {
    return finished;
  }

  public int[] bounds() {
    // Left, top, right and bottom in 8.8 units.
    return new int[]{left(), posY - boxH, left() + boxW, posY};
  }

  public int[] saveState() {
    // Holds slot, x, y, health, mode and stateFlags; restoreState reads indices 1 to 5 and ignores
    // the slot.
    return new int[]{slot, posX, posY, health, mode, stateFlags};
  }

  /**
   * An open door clears its cells again in update, since the tile undo runs after the map load.
   */
  public void restoreState(int[] state) {
    posX = state[1];
    posY = state[2];
    health = state[3];
    mode = state[4];
    stateFlags = state[5];
  }

  // commands 100..199 to this id: a door opens
  public void receiveCommand(int value) {
    // Only a closed door reacts, so a second command does nothing.
    if (kind == 37 && mode != 1) {
      mode = 1;
      openDoor();
      GameScreen.playSound(19);
    }
  }

  /**
   * 1: within the view plus a margin of one view (acts); 2: the box overlaps the view (drawn).
   * The view is viewWidth units square.
   */
  public boolean isActive(int range) {
    if ((stateFlags & 0x1000) != 0) {
      return false;
    }
    // Range 1 widens the square by one view on each side, three views across in all; any other
    // range uses the view alone. The scroll values are the negated view corner, since draw adds
    // them to positions.
    int view = Layout.viewWidth << 8;
    int margin = range == 1 ? view : 0;
    int x = -GameScreen.scrollX - margin;
    int y = -GameScreen.scrollY - margin;
    return meets(x, y, x + view + 2 * margin, y + view + 2 * margin);
  }

  /**
   * Animation, the enemy slot, the objective count and a restored door, every frame.
   */
  public void update() {
    if ((stateFlags & 0x1000) != 0) {
      return;
    }
    if (hurtTime > 0) {
      --hurtTime;
    }

    SpriteSet set = GameScreen.sprites[sprite];
    // animIndex wraps the animation number to the set's count. Each byte of times is one frame's
    // duration in updates, read unsigned.
    byte[] times = set.animTimes[animIndex(anim, set.animTimes.length)];
    // With durations {3, 3}, frames 0 and 1 each show for three updates; then finished is set and
    // frame goes back to 0.
    if (++frameTime >= (times[frame % times.length] & 0xff)) {
      frameTime = 0;
      // the die animation holds its last frame
      if (++frame >= times.length) {
        finished = true;
        frame = anim == 6 ? times.length - 1 : 0;
      }
    }

    if (sequenceState == 0) {
      sequenceId = anim;
      sequenceFrame = frame;
    }

    // An enemy that leaves the acting range gives its slot back.
    if (acting && !isActive(1)) {
      acting = false;
      --actingEnemies;
    }

    // Objectives count once an event waits for them, and get an arrow slot.
    if (kind == 8 && GameScreen.pendingEvent >= 0 && (stateFlags & 0x8000) == 0) {
      stateFlags |= 0x8000;
      ++objectiveCount;

      for (int i = 0; i < 8; ++i) {
        if (GameScreen.arrowTargets[i] == null) {
          GameScreen.arrowTargets[i] = this;
          break;
        }
      }
    }

    // A door restored with mode 1 while its phase is still 0 clears its cells here. openDoor sets
    // phase 1, so this runs once.
    if (kind == 37 && mode == 1 && phase == 0) {
      openDoor();
    }
  }

  public void lateUpdate() {
    if ((stateFlags & 0x1000) != 0) {
      return;
    }
    // Both hero types take this path whatever their type id.
    if ((typeFlags & 0x20000) != 0) {
      updateHero();
      return;
    }

    switch (kind) {
      case 1:
        updateBoss();
        break;
      case 3:
        updatePartner();
        break;
      case 9:
        // flies straight until a wall, the edge of the view or a hit
        posX += velX;
        // The shot is removed when it leaves the drawn view, enters a solid tile one unit above
        // its feet, or strikes something for 20.
        if (!isActive(2) || solid(posX >> 12, ((posY >> 8) - 1) >> 4) || strike(left(), posY - boxH, left() + boxW, posY, 20)) {
          GameScreen.removeEntity(this);
        }
        break;
      case 20:
        // the script NPC walks to the target a script gave it
        if (values[0] != 0 || values[1] != 0) {
          int dx = step(values[0] - posX);
          int dy = step(values[1] - posY);
          posX += dx;
          posY += dy;
          if (dx != 0) {
            stateFlags = dx < 0 ? stateFlags | 1 : stateFlags & ~1;
          }

          setAnim(dx != 0 || dy != 0 ? 1 : 0);
        }
        break;
      case 25:
        updateEnemy();
        break;
      case 26:
        // The critter moves 1.5 units a frame in its facing, and is removed at either map edge or
        // once the script is done.
        posX += (stateFlags & 1) != 0 ? -0x180 : 0x180;
        setAnim(1);
        if (posX < 0 || posX >> 12 >= GameScreen.mapWidth || GameScreen.scriptDone()) {
          GameScreen.removeEntity(this);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Contact with the hero: pickups, markers, and the damage enemies and the boss deal.
   */
  public void collide() {
    Actor hero = GameScreen.hero;
    if (hero == null || hero.health <= 0 || health <= 0 || (stateFlags & 0x1000) != 0) {
      return;
    }
    if ((typeFlags & 0x80000) != 0) {
      if (overlaps(hero)) {
        takePickup(hero);
      }
    } else if (kind == 21) {
      touchMarker(hero);
    } else if (kind == 1 || kind == 25) {
      // Mode 13 means the hero is already held, and a held hero takes no contact damage.
      if (hero.mode != 13 && overlaps(hero)) {
        // Only a grabber (p2 2) touching the main hero in mode 4, with no invulnerability left,
        // grabs. Every other contact hurts: 20 for the boss, 10 for an enemy.
        if (kind == 25 && param[2] == 2 && hero == mainHero && hero.mode == 4 && hero.hurtTime == 0) {
          // the grabber holds the hero until the mash minigame ends
          GameScreen.startMinigame(2, 10);
          hero.mode = 13;
          hero.subMode = 2;
          hero.body = this;
          hero.phase = 0;
          hero.setAnim(4);
          phase = 1;
          setAnim(3);
        } else {
          hero.hurt(kind == 1 ? 20 : 10);
        }
      }

      // The partner takes 10 from the same enemy whether or not the hero was touched.
      if (partnerActor != null && overlaps(partnerActor)) {
        partnerActor.hurt(10);
      }
    }
  }

  public void draw(Graphics g) {
    // Only checkpoints show of the markers, and an open door is gone. Hurt actors flicker.
    if (kind == 21 && param[2] != 1 || kind == 37 && mode == 1 || fastBlit && (hurtTime & 2) != 0) {
      return;
    }

    // Units become pixels: 32 units from the view edge give 32 * 22 / 16 = 44 pixels.
    int x = Layout.offsetX + ((posX + GameScreen.scrollX) >> 8) * 22 / 16;
    int y = ((posY + GameScreen.scrollY) >> 8) * 22 / 16;
    SpriteSet set = GameScreen.sprites[sprite];
    // A script override shows its own frame; frame -1 plays that animation.
    short[] frames = set.animFrames[animIndex(sequenceState < 0 ? sequenceId : anim, set.animFrames.length)];
    // A sequenceFrame of -1 falls back to the running frame, shown in animation sequenceId.
    int index = sequenceState < 0 && sequenceFrame >= 0 ? sequenceFrame : frame;
    set.drawFrame(g, frames[index % frames.length], x, y, stateFlags & 1, 0, 0);
    // The main hero's swing shows for four frames, while attackTime runs from 8 down to 5, one
    // tile ahead and one tile up.
    if (kind == 4 && attackTime > 4) {
      GameScreen.sprites[10].drawFrame(g, 0, x + ((stateFlags & 1) != 0 ? -22 : 22), y - 22, stateFlags & 1, 0, 0);
    }
  }

  // 17, the climbing id the camera knows, is animation 5
  private static int animIndex(int anim, int count) {
    // Negative numbers give animation 0, and every other number wraps by the count.
    return (anim == 17 ? 5 : anim < 0 ? 0 : anim) % count;
  }

  private void setBox(int sprite) {
    // Pixels to 8.8 units: 22 px gives 0x1000, one tile, and 40 px gives 163840 / 22 = 7447.
    boxW = ((sprite < 17 ? boxes[sprite * 2] : 22) << 12) / 22;
    boxH = ((sprite < 17 ? boxes[sprite * 2 + 1] : 22) << 12) / 22;
  }

  private int left() {
    // A marker's position is its left edge; every other actor's is its centre.
    return kind == 21 ? posX : posX - (boxW >> 1);
  }

  private boolean meets(int left, int top, int right, int bottom) {
    // The comparisons are strict, so boxes that only share an edge do not meet.
    return left() < right && left() + boxW > left && posY - boxH < bottom && posY > top;
  }

  private boolean overlaps(Actor other) {
    return meets(other.left(), other.posY - other.boxH, other.left() + other.boxW, other.posY);
  }

  private static int step(int distance) {
    // Clamps a distance to at most 1.5 units either way.
    return distance > 0x180 ? 0x180 : distance < -0x180 ? -0x180 : distance;
  }

  // Outside the map counts as wall, so nothing leaves it.
  private static boolean solid(int column, int row) {
    int type = GameScreen.getTileType(column, row);
    return type == 1 || type == -1;
  }

  // what feet stand on: solid, a platform, or the top of a ladder
  private static boolean floor(int column, int row) {
    int type = GameScreen.getTileType(column, row);
    // A ladder tile counts as floor only at its top, where the tile above is not a ladder.
    return type == 1 || type == -1 || type == 2 || type == 3 && GameScreen.getTileType(column, row - 1) != 3;
  }

  /**
   * Hurts every live enemy and the boss whose box meets the given one; true when one was met.
   */
  private static boolean strike(int left, int top, int right, int bottom, int damage) {
    boolean hit = false;

    // The extra pass after the enemies checks the boss, which may be null.
    for (int i = 0; i <= GameScreen.enemyCount; ++i) {
      Actor actor = i < GameScreen.enemyCount ? GameScreen.enemies[i] : bossActor;
      if (actor != null && actor.health > 0 && (actor.stateFlags & 0x1000) == 0 && actor.meets(left, top, right, bottom)) {
        actor.hurt(damage);
        hit = true;
      }
    }

    return hit;
  }

  /**
   * Gravity, then the box against the tiles. Speeds stay below a tile a frame, so one row or column
   * is checked. Returns true when a wall stopped the actor.
   */
  private boolean move() {
    boolean wall = false;
    // half is the half width and height is the box height, both in whole units.
    int half = boxW >> 9;
    int height = boxH >> 8;
    // Gravity adds 0x70 a frame, capped at 0x800 (half a tile), so a fall never skips a row.
    velY += 0x70;
    if (velY > 0x800) {
      velY = 0x800;
    }

    int feet = posY >> 8;
    if (velX != 0) {
      int x = (posX + velX) >> 8;
      // Only the leading column is tested, across every row the box covers.
      int column = velX < 0 ? (x - half) >> 4 : (x + half - 1) >> 4;

      for (int row = (feet - height) >> 4; row <= (feet - 1) >> 4; ++row) {
        wall |= solid(column, row);
      }

      if (wall) {
        // Snaps the box flush to the wall face: moving left into column 3 puts the left edge at
        // unit 64.
        posX = (velX < 0 ? ((column + 1) << 4) + half : (column << 4) - half) << 8;
        velX = 0;
      } else {
        posX += velX;
      }
    }

    int y = posY + velY;
    int first = ((posX >> 8) - half) >> 4;
    int last = ((posX >> 8) + half - 1) >> 4;
    onGround = false;
    if (velY > 0) {
      // Platforms and ladder tops hold only feet that come from above.
      int row = y >> 12;

      for (int column = first; column <= last; ++column) {
        // Example: with the feet at 47, falling 2 units reaches row 3; since 48 >= 47, a platform
        // there lands the actor at posY 0x3000.
        onGround |= solid(column, row) || row << 4 >= feet && floor(column, row);
      }

      if (onGround) {
        posY = row << 12;
        velY = 0;
        return wall;
      }
    } else {
      // When rising, the head row is tested, and a ceiling stops the head just below it.
      int row = ((y >> 8) - height) >> 4;

      for (int column = first; column <= last; ++column) {
        if (solid(column, row)) {
          posY = (((row + 1) << 4) + height) << 8;
          velY = 0;
          return wall;
        }
      }
    }

    posY = y;
    return wall;
  }

  /**
   * Hurt actors are invulnerable for a while; the hero and the partner are knocked back. At 0
   * health the die animation runs and dying() ends it.
   */
  private void hurt(int damage) {
    // No damage while still invulnerable or already dead.
    if (hurtTime > 0 || health <= 0) {
      return;
    }
    boolean hero = (typeFlags & 0x20000) != 0;
    boolean partner = this == partnerActor;
    health -= damage;
    // The hero and partner get 24 frames, and the first 8 of them (hurtTime above 16) take away
    // control. Other actors get 6.
    hurtTime = hero || partner ? 24 : 6;
    GameScreen.queueEffect(hero ? 5 : partner ? 7 : kind == 1 ? 15 : 13);
    if (hero && GameScreen.vibrateEnabled) {
      Display.getDisplay(GloftKIKO.instance).vibrate(200);
    }

    if (health <= 0) {
      health = 0;
      phase = 9;
      timer = 24;
      setAnim(6);
      GameScreen.playSound(hero || partner ? 9 : kind == 1 ? 18 : 12);
      if (acting) {
        acting = false;
        --actingEnemies;
      }

      if (!hero && !partner) {
        // A kill adds 1000 for the boss and 100 for anything else to the shared score.
        GameScreen.hero.addScore(kind == 1 ? 1000 : 100, 1);
      }
      return;
    }

    setAnim(4);
    GameScreen.playSound(hero ? 8 : partner ? 21 : kind == 1 ? 17 : 11);
    if (hero || partner) {
      velY = -0x300;
      // The knockback pushes away from the facing at 2 units a frame, with a hop.
      velX = (stateFlags & 1) != 0 ? 0x200 : -0x200;
    }
  }

  // phase 9: the die animation, then the retry screen, the failed stage or the removal
  private void dying() {
    velX = 0;
    move();
    // hurt set timer to 24, so the die animation runs 24 frames before this fires.
    if (timer > 0 && --timer == 0) {
      if ((typeFlags & 0x20000) != 0) {
        GameScreen.dispatchCommand(248, 0);
      } else if (this == partnerActor) {
        GameScreen.dispatchCommand(249, param[2]);
      } else {
        GameScreen.removeEntity(this);
        // Once removed, a boss with p2 set fires command p2 with p3.
        if (kind == 1 && param[2] != 0) {
          GameScreen.dispatchCommand(param[2], param[3]);
        }
      }
    }
  }

  /**
   * Phases: 0 on foot, 1 on a ladder (animation 17), 9 dying. Mode 13 is held by a minigame. In a
   * cutscene the script moves the hero.
   */
  private void updateHero() {
    if (GameScreen.inScript) {
      return;
    }
    // red bars while health is low; endSlideX also drops them, so they are shown again after
    boolean low = health > 0 && health < 30;
    if (low != lowShown) {
      lowShown = low;
      if (low) {
        GameScreen.beginSlideY();
      } else {
        GameScreen.endSlideY();
      }
    }

    // Death frees a held hero first, clearing the minigame state.
    if (phase == 9) {
      if (held) {
        free();
      }
      dying();
      return;
    }

    if (mode == 13) {
      updateHeld();
      return;
    }

    // a cutscene put the hero back to mode 4 while a minigame held it
    if (held) {
      free();
    }

    if (attackTime > 0) {
      --attackTime;
    }

    int keys = GameScreen.inputHeld;
    int column = posX >> 12;
    int feet = posY >> 8;
    if (phase == 1) {
      climb(keys, column);
      return;
    }

    // Input is ignored for the first 8 frames after a hit, so the knockback carries the hero.
    if (hurtTime <= 16) {
      velX = 0;
      // a double tap (keyTapCount 4 or 6) runs
      if ((keys & 0x1010) != 0) {
        // Running moves 3 units a frame and walking 2.
        velX = GameScreen.keyTapCount == 4 ? -0x300 : -0x200;
        stateFlags |= 1;
      } else if ((keys & 0x2040) != 0) {
        velX = GameScreen.keyTapCount == 6 ? 0x300 : 0x200;
        stateFlags &= ~1;
      }

      // Up takes a ladder in the body's tile and down takes one under the feet. The hero is
      // centred on the column: column 2 gives posX 0x2800.
      if ((keys & 0x404) != 0 && GameScreen.getTileType(column, (feet - 1) >> 4) == 3
          || (keys & 0x900) != 0 && GameScreen.getTileType(column, feet >> 4) == 3) {
        phase = 1;
        posX = (column << 12) + 0x800;
        velX = 0;
        velY = 0;
        setAnim(17);
        return;
      }

      // With gravity 0x70, a jump of -0x600 rises for 13 frames, about 38 units.
      if ((GameScreen.inputPressed & 0x404) != 0 && onGround) {
        velY = -0x600;
        GameScreen.playSound(5);
      }

      if ((GameScreen.inputPressed & 0x4020) != 0 && attackTime == 0) {
        attack();
      }
    }

    move();
    feet = posY >> 8;
    // A hazard in the body's tile, or under the feet while standing, hurts for 10; hurtTime limits
    // this to once every 24 frames.
    if (GameScreen.getTileType(posX >> 12, (feet - 1) >> 4) == 4 || onGround && GameScreen.getTileType(posX >> 12, feet >> 4) == 4) {
      hurt(10);
    }

    if (hurtTime <= 16 && phase != 9) {
      // Attack takes priority over air, air over walking, and walking over idle.
      setAnim(attackTime > 0 ? 3 : !onGround ? 2 : velX != 0 ? 1 : 0);
    }
  }

  private void climb(int keys, int column) {
    if ((keys & 0x404) != 0) {
      // Climbing moves 1.5 units a frame.
      posY -= 0x180;
      int feet = posY >> 8;
      // off the top: stand on the ladder's top tile
      if (GameScreen.getTileType(column, (feet - 1) >> 4) != 3) {
        // Rounds the feet up to the next row boundary: feet at 30 give posY 32 units, on top of
        // the ladder.
        posY = ((feet + 15) >> 4) << 12;
        phase = 0;
      }
    } else if ((keys & 0x900) != 0) {
      posY += 0x180;
      int feet = posY >> 8;
      if (GameScreen.getTileType(column, feet >> 4) != 3) {
        // Leaving the bottom of a ladder snaps the feet to the row top only if there is floor
        // there; otherwise the hero falls.
        if (floor(column, feet >> 4)) {
          posY = (feet >> 4) << 12;
        }
        phase = 0;
      }
    } else if ((keys & 0x3050) != 0) {
      // left or right lets go
      phase = 0;
    }
  }

  /**
   * The player hero shoots (one of values[14]); the main hero strikes a box in front of it.
   */
  private void attack() {
    boolean left = (stateFlags & 1) != 0;
    attackTime = 8;
    if (kind == 2) {
      // With no ammunition the attack is cancelled and attackTime goes back to 0, so the next
      // press tries again.
      if (values[14] <= 0) {
        attackTime = 0;
        return;
      }

      --values[14];
      // The shot is a type 9 actor that joins the entity list, placed 10 units ahead at half the
      // hero's height and flying 6 units a frame.
      Actor shot = new Actor(9, 9, (posX >> 8) + (left ? -10 : 10), (posY >> 8) - (boxH >> 9), null);
      shot.velX = left ? -0x600 : 0x600;
      shot.stateFlags |= stateFlags & 1;
      GameScreen.playSound(6);
      return;
    }

    // The swing box is one tile wide in front and covers the upper two thirds of the body, for 25
    // damage.
    int x = left ? left() - 0x1000 : left() + boxW;
    strike(x, posY - boxH, x + 0x1000, posY - boxH / 3, 25);
    GameScreen.playSound(7);
  }

  /**
   * Mode 13: subMode 4 is the balance minigame (command 205), where a fall hurts and hero.timer
   * counts the time to hold on; otherwise a grabber holds the hero until fire is mashed.
   */
  private void updateHeld() {
    if (!held) {
      held = true;
      GameScreen.beginSlideX();
    }

    if (subMode == 4) {
      if (GameScreen.updateMinigame()) {
        hurt(10);
        GameScreen.shake(8);
      }

      // timer drops once every 8 frames; the balance ends when it reaches 0 or when effectTimer
      // turns negative.
      if (GameScreen.effectTimer < 0 || (++subPhase & 7) == 0 && --timer <= 0) {
        free();
      }
    } else if (GameScreen.updateMinigame()) {
      free();
      hurt(15);
    } else if (GameScreen.effectTimer < 0) {
      // the meter was held at 50 until the timer ran out: the grabber dies
      Actor grabber = body;
      free();
      // hurtTime is cleared so that hurt does not ignore the blow; damage equal to its health
      // kills it.
      grabber.hurtTime = 0;
      grabber.hurt(grabber.health);
    }
  }

  private void free() {
    held = false;
    lowShown = false;
    mode = 4;
    subMode = 0;
    body = null;
    GameScreen.effectTimer = -1;
    GameScreen.clearHudIcon();
    GameScreen.endSlideX();
  }

  /**
   * Keeps a small gap behind the hero, jumps at walls and ledges above, and catches up at once
   * when left far behind.
   */
  private void updatePartner() {
    Actor hero = GameScreen.hero;
    if (phase == 9) {
      dying();
      return;
    }
    if (hero == null) {
      return;
    }

    int dx = hero.posX - posX;
    int dy = hero.posY - posY;
    int far = dx < 0 ? -dx : dx;
    // More than 10 tiles away across, or 6 tiles up or down, the partner jumps to one tile behind
    // the hero's facing.
    if (far > 0xa000 || dy > 0x6000 || dy < -0x6000) {
      posX = hero.posX + ((hero.stateFlags & 1) != 0 ? 0x1000 : -0x1000);
      posY = hero.posY;
      velY = 0;
      return;
    }

    if (hurtTime <= 16) {
      velX = 0;
      // The partner walks once more than 1.5 tiles away, and faster past 4 tiles; inside that gap
      // it stands still.
      if (far > 0x1800) {
        velX = far > 0x4000 ? 0x300 : 0x200;
        if (dx < 0) {
          velX = -velX;
          stateFlags |= 1;
        } else {
          stateFlags &= ~1;
        }
      }
    }

    boolean wall = move();
    // Jumps when a wall stops it, or when the hero is more than 1.5 tiles higher and within 3
    // tiles across.
    if (onGround && (wall || dy < -0x1800 && far < 0x3000)) {
      velY = -0x600;
    }

    setAnim(hurtTime > 16 ? 4 : !onGround ? 2 : velX != 0 ? 1 : 0);
  }

  /**
   * Behaviour p2: 0 patrols p3 tiles around its place, turning at walls and ledges; 1 and 2 chase the
   * hero. Only `limit` enemies act at once. Phase 1: a grabber holding the hero.
   */
  private void updateEnemy() {
    Actor hero = GameScreen.hero;
    if (phase == 9) {
      dying();
      return;
    }
    if (!acting) {
      // Without a free slot the enemy stays frozen and does not even fall.
      if (actingEnemies >= limit) {
        return;
      }
      acting = true;
      ++actingEnemies;
    }

    if (phase == 1) {
      // A grabber stays still while it holds the hero, and goes back to phase 0 once the hero is
      // released.
      if (hero != null && hero.mode == 13 && hero.body == this) {
        return;
      }
      phase = 0;
    }

    velX = 0;
    if (hurtTime == 0) {
      if (param[2] == 0) {
        // p3 tiles each side of its place
        int range = param[3] << 12;
        // A range of 0 means no bounds, so the enemy walks until a wall or ledge turns it.
        if (range > 0 && posX < homeX - range) {
          stateFlags &= ~1;
        } else if (range > 0 && posX > homeX + range) {
          stateFlags |= 1;
        }

        velX = (stateFlags & 1) != 0 ? -0x100 : 0x100;
      } else if (hero != null && hero.health > 0) {
        int dx = hero.posX - posX;
        // Chases the hero within 10 tiles at 1.25 units a frame, and stops within a quarter tile.
        if (dx > -0xa000 && dx < 0xa000 && (dx > 0x400 || dx < -0x400)) {
          velX = dx < 0 ? -0x140 : 0x140;
          stateFlags = dx < 0 ? stateFlags | 1 : stateFlags & ~1;
        }
      }
    }

    boolean turn = move();
    if (param[2] == 0 && onGround && velX != 0) {
      int half = boxW >> 9;
      // A patroller also turns when the tile just past its leading edge, at the height of its
      // feet, is not floor.
      turn |= !floor(((posX >> 8) + (velX < 0 ? -half - 1 : half)) >> 4, posY >> 12);
    }

    if (turn && param[2] == 0) {
      stateFlags ^= 1;
    }

    setAnim(hurtTime > 0 ? 4 : velX != 0 ? 1 : 0);
  }

  /**
   * Phases: 0 walks at the hero, 1 crouches, 2 leaps; the landing shakes the screen and hurts a
   * hero standing close.
   */
  private void updateBoss() {
    Actor hero = GameScreen.hero;
    if (phase == 9) {
      dying();
      return;
    }

    if (hero == null || hero.health <= 0) {
      velX = 0;
    } else if (onGround) {
      int toward = hero.posX < posX ? -1 : 1;
      if (phase == 0) {
        stateFlags = toward < 0 ? stateFlags | 1 : stateFlags & ~1;
        velX = toward * 0x100;
        // A new boss starts at timer 0 and crouches on its first grounded frame; after each
        // landing it walks for 50 frames.
        if (--timer <= 0) {
          phase = 1;
          timer = 12;
          velX = 0;
        }
      } else if (phase == 1) {
        if (--timer <= 0) {
          phase = 2;
          // After crouching 12 frames, it leaps up at 7 units a frame toward the hero's side.
          velY = -0x700;
          velX = toward * 0x280;
        }
      } else {
        // Phase 2 reaches this branch only on the first grounded frame after the leap, which is
        // the landing.
        GameScreen.shake(10);
        int dx = hero.posX - posX;
        // Hurts a standing hero within 3 tiles on either side.
        if (hero.onGround && dx < 0x3000 && dx > -0x3000) {
          hero.hurt(10);
        }

        phase = 0;
        timer = 50;
        velX = 0;
      }
    }

    move();
    setAnim(hurtTime > 0 ? 4 : phase == 1 ? 3 : !onGround ? 2 : velX != 0 ? 1 : 0);
  }

  /**
   * Health and ammunition pickups are taken at once; an objective only once it is counted, and it
   * frees its arrow slot so that removeEntity's countdown can fire the event.
   */
  private void takePickup(Actor hero) {
    int amount = param[2];
    if (kind == 6) {
      // Adds p2 ammunition, default 10, capped at 50.
      hero.values[14] += amount > 0 ? amount : 10;
      if (hero.values[14] > 50) {
        hero.values[14] = 50;
      }
      GameScreen.playSound(14);
    } else if (kind == 8) {
      // An uncounted objective stays until an event waits for it.
      if ((stateFlags & 0x8000) == 0) {
        return;
      }

      for (int i = 0; i < 8; ++i) {
        if (GameScreen.arrowTargets[i] == this) {
          GameScreen.arrowTargets[i] = null;
        }
      }
      GameScreen.playSound(16);
    } else {
      // Adds p2 health, default 25, capped at 100.
      hero.health += amount > 0 ? amount : 25;
      if (hero.health > 100) {
        hero.health = 100;
      }
      GameScreen.playSound(13);
    }

    GameScreen.removeEntity(this);
  }

  /**
   * Kind p2: 0 fires p5, p6 once; 1 is a checkpoint taken once; 2 shows a hint while the hero is
   * inside (subMode 1).
   */
  private void touchMarker(Actor hero) {
    boolean inside = overlaps(hero);
    if (param[2] == 0) {
      if (inside) {
        // The marker is removed before its command fires, so the command fires only once.
        GameScreen.removeEntity(this);
        GameScreen.dispatchCommand(param[5], param[6]);
      }
    } else if (param[2] == 1) {
      // Taking the checkpoint sets mode 0 and saves the marker's position, the hero's facing and
      // p5.
      if (inside && mode == 4) {
        mode = 0;
        setAnim(1);
        GameScreen.playSound(20);
        GameScreen.setCheckpoint(posX >> 8, posY >> 8, (hero.stateFlags & 1) != 0, param[5]);
      }
    } else if (inside != (subMode == 1)) {
      subMode = inside ? 1 : 0;
      if (inside) {
        GameScreen.setHudIcon(param[5], param[6] == 255 ? -1 : param[6]);
      } else {
        GameScreen.clearHudIcon();
      }
    }
  }

  /**
   * The door's cells become empty, each set once since the undo stack holds only 16 changes, and
   * stop drawing; lastTileX -1 redraws the tile buffer. setTileFlag goes first so the undo keeps
   * the unseen flags.
   */
  private void openDoor() {
    int column = posX >> 12;
    // The door covers p3 rows, default 3, directly above the row holding its position.
    int rows = param[3] > 0 ? param[3] : 3;
    int top = (posY >> 12) - rows;

    for (int row = top; row < top + rows; ++row) {
      // Cells that are already empty are left alone, which keeps the undo entries few.
      if (GameScreen.getTileType(column, row) > 0) {
        GameScreen.setTileFlag(column, row, 0);
      }
    }

    // The position is in 8.8 and the size in whole units: one tile wide and the given number of
    // rows high.
    GameScreen.hideTiles(column << 12, top << 12, 16, rows << 4);
    GameScreen.lastTileX = -1;
    phase = 1;
  }
}
