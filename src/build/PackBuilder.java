/*
 * Turns the text sources under the given folder into binary pack files: sprite sets, level data,
 * string tables, a sine table and sound entries. main reads sprites.txt and the eleven level files
 * first, then builds each pack from a list of byte entries and hands it to write, which lays out
 * the offset header and can compress the whole file. All binary output goes through Buf, which
 * writes little-endian integers cut to their width. compress records each array it returns in
 * COMPRESSED by identity, and write refuses any other entry whose first byte is the compression
 * marker, so a raw entry can never be read as compressed data.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's packs (/d1 /d2 /m /l /s /t0 /t1 /t2 /ts) from the readable sources in src/packs.
 * Run as: java src/build/PackBuilder.java src/packs outDir. Formats: DESIGN.md section 3 and the
 * shared spec (pack layout, sprite sets, LZ compression with marker 0xC5).
 */
public class PackBuilder {
  /**
   * Source folder, set once at the start of main before lines reads any file.
   */
  static Path src;

  public static void main(String[] args) throws Exception {
    src = Path.of(args[0]);
    Path out = Path.of(args[1]);
    Files.createDirectories(out);
    // Sets are keyed by the name after "set" in sprites.txt, such as d1.0 or s.12, plus the key
    // "shared" for the shared palettes.
    Map<String, byte[]> sets = readSprites(lines("sprites.txt"));
    List<Level> levels = new ArrayList<>();
    // Level i comes from levels/leveli.txt for i from 0 to 10; this order is also the order of the
    // level entries in the l pack.
    for (int i = 0; i < 11; i++) {
      levels.add(new Level(lines("levels/level" + i + ".txt")));
    }

    // per level its world type and a length of 0: no extra bytes
    Buf levelTable = new Buf();
    for (Level level : levels) {
      // Two bytes a level, so level i's entry starts at byte 2i.
      levelTable.u8(level.world).u8(0);
    }
    Buf entities = new Buf();
    // 37 slots of four bytes (u8, u16, u8); the table holds 15 triples, and slots past them get
    // 0xff, 0, 0.
    for (int i = 0; i < 37; i++) {
      boolean used = i * 3 < ENTITIES.length;
      entities.u8(used ? ENTITIES[i * 3 + 1] : 0xff).u16(used ? ENTITIES[i * 3 + 1] >> 8 : 0).u8(used ? ENTITIES[i * 3 + 2] : 0);
    }
    // step table: sprite i is /s entry i, with no extra frame entries
    Buf steps = new Buf();
    // Thirty four-byte steps, one for each /s entry written below.
    for (int i = 0; i < 30; i++) {
      steps.u8(0).u8(i).u8(0).u8(0);
    }
    // d1 holds ten entries: three sprite sets, the shared palettes, the level and entity tables,
    // the step table, two empty entries and one more set.
    write(out, "d1", false, sets.get("d1.0"), sets.get("d1.1"), sets.get("d1.2"), sets.get("shared"), levelTable.get(),
        entities.get(), steps.get(), new byte[0], new byte[0], sets.get("d1.9"));

    Buf sine = new Buf();
    // 181 values for 0 to 180 degrees, scaled by 256 and rounded: 90 gives 256 and 30 gives 128.
    // Only the first half-turn is stored.
    for (int d = 0; d <= 180; d++) {
      sine.u16((int) Math.round(Math.sin(Math.toRadians(d)) * 256));
    }
    // strings0 keeps its offset table and strings1 has only its zero-terminated text, so d2 gets
    // four entries after the sine table, the last one empty.
    byte[][] table0 = strings(lines("strings0.txt"), true);
    byte[][] table1 = strings(lines("strings1.txt"), false);
    // d2 is the only pack that is compressed whole.
    write(out, "d2", true, sine.get(), table0[0], table0[1], table1[0], table1[1]);

    // Entry 0 is 22 bytes of 1, and entries 1 to 22 are the same MIDI file.
    byte[][] sounds = new byte[23][];
    sounds[0] = new byte[22];
    for (int i = 0; i < 22; i++) {
      // a silent MIDI file (type 1, audio/midi): the emulator makes MIDI players without a sound
      // device, while a WAV needs an audio line
      sounds[0][i] = 1;
      sounds[i + 1] = new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 0x2f, 0};
    }
    write(out, "m", false, sounds);

    // Nine entries per level, in level order, so the first entry of level i is entry 9i.
    List<byte[]> l = new ArrayList<>();
    for (Level level : levels) {
      level.entries(l);
    }
    write(out, "l", false, l.toArray(new byte[0][]));

    // The sets s.0 to s.29, numbered to match the step table above.
    byte[][] s = new byte[30][];
    for (int i = 0; i < 30; i++) {
      s[i] = sets.get("s." + i);
    }
    write(out, "s", false, s);
    // t0 is the only pack whose single entry is compressed; compress adds that array to
    // COMPRESSED, so write accepts its leading marker byte.
    write(out, "t0", false, compress(sets.get("t0")));
    write(out, "t1", false, sets.get("t1"));
    write(out, "t2", false, sets.get("t2"));
    write(out, "ts", false, sets.get("ts"));
  }

  // type id, typeFlags, variant (the spec's entity table); the other entries are unused
  static final int[] ENTITIES = {2, 0x20002, 7, 4, 0x20004, 0, 3, 0x50003, 1, 25, 0x800019, 2, 1, 0x10001, 4,
      5, 0x80005, 5, 6, 0x80006, 6, 8, 0x80008, 8, 34, 0x88022, 5, 21, 0x400015, 11, 20, 20, 12, 37, 37, 15,
      26, 26, 6, 10, 10, 16, 9, 9, 9};

  /**
   * Each entity name is followed by its type id. Level finds the word after the name, so every
   * name used in a level file must appear here followed by a space.
   */
  static final String NAMES = "hero2 2 hero4 4 partner 3 enemy 25 boss 1 health 5 ammo 6 objective 8 pickup2 34 "
      + "marker 21 npc 20 door 37 deco 10";

  static List<String> lines(String name) throws Exception {
    return Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8);
  }

  // comments start with '#' and run to the end of the line
  static String[] words(String line) {
    int hash = line.indexOf('#');
    // Text before '#' is trimmed. An empty or comment-only line gives no words, and the callers
    // skip such lines.
    String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
    return text.isEmpty() ? new String[0] : text.split("\\s+");
  }

  // the words after the first as numbers; a word that is none (a name, a hex colour) gives 0
  static int[] numbers(String[] w) {
    // n[0] stays 0 so that n[i] lines up with w[i]: "frame 4 6 0 -2 -6" gives {0, 4, 6, 0, -2,
    // -6}.
    int[] n = new int[w.length];
    for (int i = 1; i < w.length; i++) {
      n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
    }
    return n;
  }

  // u8 palette count, u8 colours a palette, then the ARGB colours
  static Buf palettes(Buf b, List<long[]> pals) {
    // The colour count comes only from the first palette, so every palette in the list should have
    // that length. An empty list writes 0, 0.
    b.u8(pals.size()).u8(pals.isEmpty() ? 0 : pals.get(0).length);
    for (long[] p : pals) {
      for (long c : p) {
        // Only the low 32 bits are written, so a hex ARGB word keeps its full value.
        b.u32((int) c);
      }
    }
    return b;
  }

  /** {text, offsets}: strings end with a zero byte; the offsets entry is empty for the zero-terminated form. */
  static byte[][] strings(List<String> list, boolean offsets) {
    Buf text = new Buf();
    // The offset table starts with the string count, followed by the end offset of each string
    // with its zero byte included. For "ab" and "c" the text is a b 0 c 0 and the table is 2 (the
    // count), 3, 5.
    Buf ends = new Buf().u16(list.size());
    for (String s : list) {
      // The two characters backslash and n in a source line become one newline byte.
      text.bytes(s.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8)).u8(0);
      ends.u16(text.size());
    }
    return new byte[][] {text.get(), offsets ? ends.get() : new byte[0]};
  }

  /** Pack layout: u16 N = entries + 1, N u32 offsets, then the data; optionally compressed whole. */
  static void write(Path out, String name, boolean packed, byte[]... entries) throws Exception {
    // The first offset is always 0, and each entry adds its end offset. Entries of 3 and 5 bytes
    // give u16 3, then 0, 3, 8, then the eight data bytes.
    Buf head = new Buf().u16(entries.length + 1).u32(0);
    Buf data = new Buf();
    for (byte[] e : entries) {
      // Only arrays returned by compress may begin with 0xC5. COMPRESSED compares by identity, so
      // an equal copy of such an array is still refused.
      if (e.length > 0 && e[0] == (byte) 0xC5 && !COMPRESSED.contains(e)) {
        throw new IllegalStateException(name + ": an entry starts with the compression marker");
      }
      data.bytes(e);
      head.u32(data.size());
    }
    byte[] pack = head.bytes(data.get()).get();
    // When packed is set, the whole file, header included, is compressed.
    Files.write(out.resolve(name), packed ? compress(pack) : pack);
  }

  /**
   * Identity set of every array compress has returned; it only grows while the builder runs.
   */
  static final java.util.Set<byte[]> COMPRESSED = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

  /** Greedy LZ: literal runs (c < 0x80: c + 1 bytes) and back references (length (c & 0x7f) + 3, u16 d: from pos - d - 1). */
  static byte[] compress(byte[] in) {
    // Output header: the marker 0xC5 followed by the uncompressed length as u32.
    Buf out = new Buf().u8(0xC5).u32(in.length);
    int pos = 0;
    int literal = 0;
    while (pos < in.length) {
      int best = 0;
      int from = 0;
      // Searches the previous 4096 bytes. A match may run past pos into the bytes it repeats, and
      // the strict > keeps the farthest of several equal-length matches.
      for (int start = Math.max(0, pos - 4096); start < pos; start++) {
        int n = 0;
        // Match lengths stop at 130, the most that (c & 0x7f) + 3 can encode.
        while (n < 130 && pos + n < in.length && in[start + n] == in[pos + n]) {
          n++;
        }
        if (n > best) {
          best = n;
          from = start;
        }
      }
      // Example: "abcabcabc" gives the header C5 09 00 00 00, then three literals (02 'a' 'b'
      // 'c'), then at pos 3 a six-byte match from 0, written 83 02 00.
      if (best >= 3) {
        flush(out, in, pos - literal, literal);
        literal = 0;
        // Pending literals go out first so the output keeps the input order. Because the search
        // window is 4096 bytes, d = pos - from - 1 is at most 4095.
        out.u8(0x80 | best - 3).u16(pos - from - 1);
        pos += best;
      } else {
        pos++;
        // A literal run is cut at 128 bytes, the most that a count byte below 0x80 can hold.
        if (++literal == 128) {
          flush(out, in, pos - literal, literal);
          literal = 0;
        }
      }
    }
    // Writes the last literal run; flush writes nothing when the run is empty.
    flush(out, in, pos - literal, literal);
    byte[] result = out.get();
    COMPRESSED.add(result);
    return result;
  }

  static void flush(Buf out, byte[] in, int at, int n) {
    if (n > 0) {
      // The count byte is n - 1, so runs of 1 to 128 bytes give 0 to 127.
      out.u8(n - 1);
      for (int i = 0; i < n; i++) {
        out.u8(in[at + i]);
      }
    }
  }

  /**
   * sprites.txt: "shared" lines give the shared palettes; "set NAME" ... "end" blocks give sprite
   * sets: "pal" colours (one palette a line; "pal shared" = none of its own), "frame" parts (w h colour
   * dx dy, repeated), "anim" (frame duration, repeated), "tiles N" (frame i = one 22x22 box of colour
   * i), "add FRAME" parts (more parts on a frame) and "actor W H" (the 7 x 2 actor frames).
   */
  static Map<String, byte[]> readSprites(List<String> lines) {
    Map<String, byte[]> sets = new HashMap<>();
    List<long[]> shared = new ArrayList<>();
    // pals, frames and anims belong to the set being read. A frame, tiles, anim, actor or pal line
    // before the first set line meets null and throws.
    List<long[]> pals = null;
    List<List<int[]>> frames = null;
    List<int[]> anims = null;
    String name = null;
    for (String line : lines) {
      String[] w = words(line);
      if (w.length == 0) {
        continue;
      }
      int[] n = numbers(w);
      switch (w[0]) {
        case "shared", "pal" -> {
          long[] p = new long[w.length - 1];
          for (int i = 1; i < w.length; i++) {
            // Colours are hex words; the word shared stands for -1.
            p[i - 1] = w[i].equals("shared") ? -1 : Long.parseLong(w[i], 16);
          }
          (w[0].equals("shared") ? shared : pals).add(p);
        }
        case "set" -> {
          name = w[1];
          pals = new ArrayList<>();
          frames = new ArrayList<>();
          anims = new ArrayList<>();
        }
        case "frame", "add" -> {
          if (w[0].equals("frame")) {
            frames.add(new ArrayList<>());
          }
          // add appends to frame n[1], counted from the set's first frame; frame appends to the
          // frame it has just created.
          List<int[]> parts = frames.get(w[0].equals("add") ? n[1] : frames.size() - 1);
          // Parts are read five numbers at a time, and a trailing group of fewer than five is
          // dropped.
          for (int i = w[0].equals("add") ? 2 : 1; i + 4 < w.length; i += 5) {
            parts.add(new int[] {n[i], n[i + 1], n[i + 2], n[i + 3], n[i + 4]});
          }
        }
        case "tiles" -> {
          for (int i = 0; i < n[1]; i++) {
            List<int[]> tile = new ArrayList<>();
            // Tile frame i is a 22 x 22 box in colour i with no offset.
            tile.add(new int[] {22, 22, i, 0, 0});
            frames.add(tile);
          }
        }
        case "anim" -> anims.add(java.util.Arrays.copyOfRange(n, 1, n.length));
        case "actor" -> actor(n[1], n[2], frames, anims);
        // A set without an end line is never stored. A later end stores the set under its name and
        // replaces any earlier set with that name.
        case "end" -> sets.put(name, spriteSet(pals, frames, anims));
        // Any other first word, a misspelt keyword included, stops the build.
        default -> throw new IllegalArgumentException(line);
      }
    }
    // The shared palettes are stored under "shared" once all lines are read.
    sets.put("shared", palettes(new Buf(), shared).get());
    return sets;
  }

  /**
   * Actor frames, origin at the feet: anim 0 idle, 1 walk, 2 jump, 3 attack, 4 hurt, 5 climb, 6 die,
   * two frames each. Colours: 0 body, 1 accent (the front, so facing shows), 2 hurt, 3 dark.
   */
  static void actor(int w, int h, List<List<int[]>> frames, List<int[]> anims) {
    // Adds 14 frames and 7 animations. The frame numbers 2a and 2a + 1 in each animation count
    // from the set's first frame. For "actor 20 34", idle frame 0 is the body {20, 34, 0, -10,
    // -34} plus the accent {6, 6, 1, 4, -32}, and its second frame has a body 32 high.
    for (int a = 0; a < 7; a++) {
      for (int f = 0; f < 2; f++) {
        List<int[]> parts = new ArrayList<>();
        if (a == 6) {
          // Die frames lie flat: half the height, then a quarter, each at least 1.
          int dh = Math.max(1, f == 0 ? h / 2 : h / 4);
          parts.add(new int[] {w, dh, 3, -w / 2, -dh});
        } else {
          int bh = f == 0 ? h : Math.max(1, h - 2);
          // Jump frames rise by 2 units and then by 4.
          int lift = a == 2 ? -2 * f - 2 : 0;
          parts.add(new int[] {w, bh, a == 4 ? 2 : 0, -w / 2, -bh + lift});
          int aw = Math.max(2, w / 3);
          // The accent sits at the front edge, or centred for climbing; walk frame 1 moves it back
          // by 2.
          int ax = a == 5 ? -aw / 2 : w / 2 - aw - (a == 1 ? 2 * f : 0);
          parts.add(new int[] {aw, Math.max(2, h / 5), 1, ax, -bh + lift + Math.min(2, bh / 4)});
          if (a == 3) {
            // The attack adds an arm reaching half the width, then three quarters, at two thirds
            // of the height.
            parts.add(new int[] {f == 0 ? w / 2 : w * 3 / 4, Math.max(2, h / 8), 1, w / 2, -bh * 2 / 3});
          }
        }
        frames.add(parts);
      }
      anims.add(new int[] {2 * a, 3, 2 * a + 1, 3});
    }
  }

  /** Modules: part 0 of frame i is module i (so tile frame i == module i), further parts are shared. */
  static byte[] spriteSet(List<long[]> pals, List<List<int[]>> frames, List<int[]> anims) {
    // A first palette that begins with -1 (pal shared) means the set writes no palettes of its
    // own.
    boolean own = pals.isEmpty() || pals.get(0)[0] != -1;
    // Set layout: u8 1, the palettes, a u16 module count and modules of w, h and colour bytes, the
    // frames block, then the animations.
    Buf b = palettes(new Buf().u8(1), own ? pals : new ArrayList<long[]>());
    List<String> modules = new ArrayList<>();
    for (List<int[]> f : frames) {
      int[] p = f.get(0);
      // Each frame's first part gives one module, even when two frames share a size and colour.
      modules.add(p[0] + " " + p[1] + " " + p[2]);
    }
    Buf fb = new Buf().u16(frames.size());
    for (int fi = 0; fi < frames.size(); fi++) {
      List<int[]> f = frames.get(fi);
      fb.u8(f.size());
      for (int i = 0; i < f.size(); i++) {
        int[] p = f.get(i);
        String key = p[0] + " " + p[1] + " " + p[2];
        // Further parts reuse the first module with the same w, h and colour, which may be another
        // frame's first part. A new module is added only when none matches.
        int m = i == 0 ? fi : modules.indexOf(key);
        if (m < 0) {
          modules.add(key);
          m = modules.size() - 1;
        }
        // Offsets are written as u16, so -10 becomes F6 FF.
        fb.u16(m).u16(p[3]).u16(p[4]);
      }
    }
    b.u16(modules.size());
    for (String m : modules) {
      for (String v : m.split(" ")) {
        int value = Integer.parseInt(v);
        // Every module value must fit in one byte, so a negative colour or a side over 255 stops
        // the build.
        if (value < 0 || value > 255) {
          throw new IllegalArgumentException("module size " + m);
        }
        b.u8(value);
      }
    }
    b.bytes(fb.get()).u16(anims.size());
    for (int[] a : anims) {
      // Each animation is a frame count, then for each frame a u16 frame index and a u8 duration.
      // An odd number left at the end of an anim line is dropped.
      b.u8(a.length / 2);
      for (int i = 0; i + 1 < a.length; i += 2) {
        b.u16(a[i]).u8(a[i + 1]);
      }
    }
    return b.get();
  }

  /**
   * A level file: "world", "rowflag" (absent: no overlay data), "overlay" (ts frames of the overlay
   * ids), "text offsets|zero" strings up to "end", "map" rows up to "end", entity lines
   * (NAME column row params...) and "script LOOP" bodies up to "end".
   */
  static class Level {
    int world;
    /**
     * -1 means the file has no rowflag line, which leaves the first and third level entries empty.
     */
    int rowFlag = -1;
    int[] overlay = new int[0];
    List<String> text = new ArrayList<>();
    boolean offsets;
    List<String> map = new ArrayList<>();
    Buf records = new Buf();
    /**
     * Script data starts with one zero byte, followed by each script as u16 body length, u16 loop
     * and the body bytes.
     */
    Buf scripts = new Buf().u8(0);

    Level(List<String> lines) {
      List<String> block = null;
      Buf body = null;
      int loop = 0;
      for (String line : lines) {
        if (block != null) {
          // Lines inside a text or map block are taken as they are, comments included, until a
          // line that is only "end". Map rows are trimmed, text lines are not.
          if (line.trim().equals("end")) {
            block = null;
          } else {
            block.add(block == map ? line.trim() : line);
          }
          continue;
        }
        String[] w = words(line);
        if (w.length == 0) {
          continue;
        }
        int[] n = numbers(w);
        if (body != null) {
          if (w[0].equals("end")) {
            // A script is written only at its end line, so one still open at the end of the file
            // is dropped.
            scripts.u16(body.size()).u16(loop).bytes(body.get());
            body = null;
          } else {
            op(body, w[0], n);
          }
          continue;
        }
        switch (w[0]) {
          case "world" -> world = n[1];
          case "rowflag" -> rowFlag = n[1];
          case "overlay" -> overlay = java.util.Arrays.copyOfRange(n, 1, n.length);
          case "text" -> {
            // The word after "text" picks the form: "offsets" keeps the offset table, and any
            // other word gives the zero-terminated form.
            offsets = w[1].equals("offsets");
            block = text;
          }
          case "map" -> block = map;
          case "script" -> {
            loop = n[1];
            body = new Buf();
          }
          default -> {
            // The type is the number after the name in NAMES, and an unknown name fails with an
            // index error. The record is a u8 word count, a u16 type, u16 x and y, then each param
            // as u16: "enemy 4 6 0 2" gives 5, 25, 99, 154, 0, 2.
            int type = Integer.parseInt(NAMES.split(w[0] + " ")[1].split(" ")[0]);
            // markers are placed by their bottom-left corner, the rest by their feet at the tile centre
            records.u8(w.length).u16(type).u16(22 * n[1] + (type == 21 ? 0 : 11)).u16(22 * (n[2] + 1));
            for (int i = 3; i < w.length; i++) {
              records.u16(n[i]);
            }
          }
        }
      }
    }

    /**
     * Each name is followed by its opcode byte and its argument layout.
     */
    static final String OPS = "cam 11 ssb spawn 21 b0bssz free 22 b seq 25 bbb anim 26 bb pos 30 bss target 31 bss "
        + "find 34 bb wait 42 b cmd 43 bb";

    // opcode layouts: b byte, s LE short, 0 a pad byte, z a trailing pad byte
    static void op(Buf body, String name, int[] n) {
      // The pattern matches a name only at the start or after a space, so one name cannot match
      // inside another. "cam 5 6 7" writes 11, 05 00, 06 00, 07. An unknown name fails with an
      // index error.
      String[] spec = OPS.split("(^| )" + name + " ")[1].split(" ");
      body.u8(Integer.parseInt(spec[0]));
      int arg = 1;
      for (char c : spec[1].toCharArray()) {
        if (c == 'b') {
          body.u8(n[arg++]);
        } else if (c == 's') {
          body.u16(n[arg++]);
        } else {
          body.u8(0);
        }
      }
    }

    // tile characters by tile image id: empty, ground, platform, ladder, hazard, gate, decoration, sky
    static final String TILES = ".#=H^D*~";

    /** The nine entries in loadLevelData's order. */
    void entries(List<byte[]> out) {
      // The first row sets the width, and every other row must match it.
      int w = map.get(0).length();
      int h = map.size();
      Buf overlayHead = new Buf();
      Buf overlayMap = new Buf();
      if (rowFlag >= 0) {
        overlayHead.u8(rowFlag).u8(0).u8(overlay.length);
        for (int frame : overlay) {
          overlayHead.u16(frame);
        }
        // a backdrop of sky bands and some wall cells: the whole map for the wrapping buffer, 11 x 11 for the prerendered one
        int ow = rowFlag >= w ? w : 11;
        int oh = rowFlag >= w ? h : 11;
        for (int r = 0; r < oh; r++) {
          for (int c = 0; c < ow; c++) {
            // Rows fall into three bands. With oh = 11, rows 0 to 3 use frame 0, rows 4 to 7 frame
            // 1 and rows 8 to 10 frame 2, capped at the last overlay frame.
            int band = Math.min(overlay.length - 1, r * 3 / oh);
            // With more than three overlay frames, cells where (5c + 3r) % 13 is 0 use frame 3
            // instead; c = 2, r = 1 is one such cell.
            overlayMap.u8(overlay.length > 3 && (c * 5 + r * 3) % 13 == 0 ? 3 : band);
          }
        }
      }
      // tile image ids 1..7 draw frames 0..6 of /t<world>; id 0 draws nothing
      Buf tileHead = new Buf().u8(w).u8(h).u8(8).u16(-1);
      for (int i = 0; i < 7; i++) {
        tileHead.u16(i);
      }
      Buf ids = new Buf();
      Buf flags = new Buf();
      for (String row : map) {
        if (row.length() != w) {
          throw new IllegalArgumentException("ragged map row: " + row);
        }
        for (char ch : row.toCharArray()) {
          int id = TILES.indexOf(ch);
          if (id < 0) {
            throw new IllegalArgumentException("unknown tile " + ch);
          }
          // In world 2, empty cells get id 7.
          ids.u8(id == 0 && world == 2 ? 7 : id);
          // The flag is twice the digit at the id's position in "01234100": '#' (id 1) gives 2 and
          // '^' (id 4) gives 8.
          flags.u8(2 * ("01234100".charAt(id) - '0'));
        }
      }
      byte[][] table = strings(text, offsets);
      out.add(overlayHead.get());
      out.add(tileHead.get());
      out.add(overlayMap.get());
      // Tile ids and flags are compressed separately; each holds w x h bytes before compression.
      out.add(compress(ids.get()));
      out.add(compress(flags.get()));
      out.add(records.get());
      out.add(scripts.get());
      out.add(table[0]);
      out.add(table[1]);
    }
  }

  /**
   * Little-endian byte writer that cuts every value to its width, so u16(-1) gives FF FF and
   * u8(300) gives 2C.
   */
  static class Buf {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    Buf u8(int v) {
      out.write(v);
      return this;
    }

    Buf u16(int v) {
      // Low byte first: u16(0x1234) writes 34 12.
      return u8(v).u8(v >> 8);
    }

    Buf u32(int v) {
      return u16(v).u16(v >> 16);
    }

    Buf bytes(byte[] b) {
      out.writeBytes(b);
      return this;
    }

    int size() {
      return out.size();
    }

    byte[] get() {
      return out.toByteArray();
    }
  }
}
