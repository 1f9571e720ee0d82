/*
 * Loads a sprite set from pack bytes into palettes, flat-colour modules, frames of positioned
 * modules and animations, then draws frames either part by part with fillRect or from images built
 * once per frame and palette. load must run before any drawing; it finds each frame's bounding box
 * with measure, which leaves its answer in the static box fields that drawFrame and buildImage
 * read right after. The colour mode picks the palette, wrapped by the palette count. Text needs
 * prepare first for its font, measures each line with a null Graphics before drawing it, and wraps
 * to a pixel width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set: palettes, modules (flat boxes of one palette colour, as the art is missing),
 * frames made of modules, and animations of frames. The font set draws its text with the device
 * font. The statics also hold the pack decompressor.
 */
public final class SpriteSet {
  /** [0] counts the sets loaded since startup, which GameScreen resets. */
  public static int[] loadCount = new int[1];
  /** The shared palettes (u8 count, u8 colours, then the ARGB colours) for sets that have none. */
  public static byte[] sharedPalettes;
  /** Scratch pixels for building images; unloadAssets drops it to free the memory. */
  public static int[] pixelBuffer;
  /**
   * Width of the last line drawTextWrapped drew, so after a block of several lines it holds the
   * bottom line's width, not the widest.
   */
  public static int lastTextWidth;

  /**
   * Picks the palette through mode(), which takes it modulo the palette count.
   */
  public int colorMode;
  /** Per frame {x, y, w, h}: the bounding box of its parts, relative to the origin. */
  public int[][] frameRects;
  /** getImage's images, by colorMode * frame count + frame. */
  public Image[] imageCache;
  /** Per frame the colour index + 1 of each bounding-box pixel (0 = no part), for every palette. */
  public byte[][] pixelCache;
  /** [palette][frame] images from prerenderFrames; drawFrame prefers them. */
  public Image[][] imageSets;
  /** GameScreen zeroes it on a restart; nothing here scrolls. */
  public int scrollOffset;
  /** Per animation its frame ids and their durations in game frames, for Actor. */
  public short[][] animFrames;
  /**
   * Read as signed bytes, so a stored duration above 127 comes out negative.
   */
  public byte[][] animTimes;

  /** [palette][colour] ARGB. */
  private int[][] colors;
  /** Per module: width, height, colour index. */
  private int[] modules;
  /** Per frame: module, dx, dy for each part. */
  private int[][] parts;
  /**
   * Null until prepare runs; every text method reads it.
   */
  private Font font;

  /** The box measure() found; one game thread, so statics avoid garbage in the paint loop. */
  private static int boxX;
  private static int boxY;
  private static int boxW;
  private static int boxH;

  public static boolean isCompressed(byte[] data) {
    // Five bytes are the least a packed array can be, the marker byte and the four-byte size; null
    // or shorter arrays count as not packed.
    return data != null && data.length >= 5 && data[0] == (byte) 0xC5;
  }

  /**
   * Byte 0 is the marker and bytes 1..4 the unpacked size. Control bytes below 0x80 copy the next
   * c + 1 bytes; the others repeat (c & 0x7f) + 3 bytes from d + 1 back, byte by byte, so a
   * reference may overlap what it writes.
   */
  public static byte[] decompress(byte[] data) {
    // The four-byte size fixes the output length up front, so the loop stops exactly when it is
    // full; packed input starts at byte 5.
    byte[] out = new byte[read(data, 1, 4)];
    int in = 5;
    int pos = 0;
    while (pos < out.length) {
      int c = data[in++] & 0xff;
      if (c < 0x80) {
        // Example: control 0x02 copies the next 3 bytes unchanged.
        System.arraycopy(data, in, out, pos, c + 1);
        in += c + 1;
        pos += c + 1;
      } else {
        // The distance is a two-byte little-endian field; a distance of 0 points at the byte just
        // written.
        int from = pos - read(data, in, 2) - 1;
        in += 2;
        // Example: with "AB" written, control 0x80 and distance 1 start two back and write "ABA",
        // the third byte reading one this loop just wrote; control 0x81 with distance 0 repeats
        // the last byte four times.
        for (int n = (c & 0x7f) + 3; n > 0; --n) {
          out[pos++] = out[from++];
        }
      }
    }
    return out;
  }

  /** Mixes each RGB channel: from at n = 0, to at n = max. */
  public static int blendColor(int from, int to, int n, int max) {
    // Only the low three bytes are mixed, so the result's alpha byte is always 0. Example:
    // 0x000000 to 0x0000FF at n 1 of max 2 gives 255 * 1 / 2 = 127, i.e. 0x00007F; division
    // truncates toward zero, so a falling channel also stays between its ends.
    int mixed = 0;
    for (int shift = 0; shift < 24; shift += 8) {
      int a = from >> shift & 0xff;
      // << binds looser than +, so the mixed channel is shifted as a whole
      mixed |= a + ((to >> shift & 0xff) - a) * n / max << shift;
    }
    return mixed;
  }

  // little-endian, unsigned below 4 bytes
  private static int read(byte[] data, int at, int size) {
    int value = 0;
    // Reads from the highest byte down, shifting earlier ones up: bytes 0x34 0x12 give 0x1234.
    // With size 4 the top bit lands in the sign.
    for (int i = size - 1; i >= 0; --i) {
      value = value << 8 | data[at + i] & 0xff;
    }
    return value;
  }

  private static int[][] readColors(byte[] data, int at, int count, int size) {
    // Colours are stored palette after palette, four bytes each, so colour j of palette i sits at
    // at + 4 * (i * size + j).
    int[][] colors = new int[count][size];
    for (int i = 0; i < count; ++i) {
      for (int j = 0; j < size; ++j, at += 4) {
        colors[i][j] = read(data, at, 4);
      }
    }
    return colors;
  }

  // u8 K, then K x (u16 module, s16 dx, s16 dy); the record is 1 + 2 * length bytes long
  private static int[] readFrame(byte[] data, int at) {
    // Three ints per part, so part p (i = 3p) starts at at + 1 + 6p, which is at + 1 + 2i.
    int[] frame = new int[3 * (data[at] & 0xff)];
    for (int i = 0; i < frame.length; i += 3) {
      frame[i] = read(data, at + 1 + 2 * i, 2);
      // dx and dy are cast to short to get their sign back; the module index stays unsigned.
      frame[i + 1] = (short) read(data, at + 3 + 2 * i, 2);
      frame[i + 2] = (short) read(data, at + 5 + 2 * i, 2);
    }
    return frame;
  }

  public void load(byte[] data, int offset) {
    ++loadCount[0];
    // The byte at offset itself is not read here; the palette count and colours per palette follow
    // it.
    int count = data[offset + 1] & 0xff;
    int size = data[offset + 2] & 0xff;
    int at = offset + 3;
    // A count of 0 takes sharedPalettes, which must already be set; the set then carries no
    // palette block and at does not move.
    if (count == 0) {
      colors = readColors(sharedPalettes, 2, sharedPalettes[0] & 0xff, sharedPalettes[1] & 0xff);
    } else {
      colors = readColors(data, at, count, size);
      at += 4 * count * size;
    }

    // Each module is three unsigned bytes, so width, height and colour index run 0 to 255; modules
    // come before frames because measure needs their sizes.
    modules = new int[3 * read(data, at, 2)];
    at += 2;
    for (int i = 0; i < modules.length; ++i) {
      modules[i] = data[at++] & 0xff;
    }

    parts = new int[read(data, at, 2)][];
    at += 2;
    frameRects = new int[parts.length][];
    for (int i = 0; i < parts.length; ++i) {
      parts[i] = readFrame(data, at);
      // Skips the record: 1 count byte plus 6 bytes per part.
      at += 1 + 2 * parts[i].length;
      // measure leaves its box in the statics, so it is copied into frameRects before the next
      // frame is measured.
      measure(i);
      frameRects[i] = new int[] {boxX, boxY, boxW, boxH};
    }

    animFrames = new short[read(data, at, 2)][];
    animTimes = new byte[animFrames.length][];
    at += 2;
    for (int i = 0; i < animFrames.length; ++i) {
      // Each animation is a one-byte step count, then per step a two-byte frame id and a one-byte
      // duration, three bytes a step.
      animFrames[i] = new short[data[at] & 0xff];
      animTimes[i] = new byte[animFrames[i].length];
      ++at;
      for (int j = 0; j < animFrames[i].length; ++j, at += 3) {
        animFrames[i][j] = (short) read(data, at, 2);
        animTimes[i][j] = data[at + 2];
      }
    }
  }

  /**
   * An extra entry is a frame record in the load format that replaces frame `frame`; null keeps
   * the frame as loaded.
   */
  public void setFrameData(int frame, byte[] data) {
    if (data != null) {
      parts[frame] = readFrame(data, 0);
      measure(frame);
      frameRects[frame] = new int[] {boxX, boxY, boxW, boxH};
    }
  }

  /**
   * Prerenders frames first..last (-1 = the last frame) in a palette, so the set still draws once
   * GameScreen drops its caches and boxes. `copy` is -1 at every call and unused.
   */
  public void prerenderFrames(int palette, int first, int last, int copy) {
    if (last < 0) {
      // Example: with 12 frames, last -1 becomes 11, so first 0 renders them all.
      last = parts.length - 1;
    }

    if (imageSets == null) {
      // One row per palette, created on the first prerender only.
      imageSets = new Image[colors.length][];
    }

    if (imageSets[palette] == null) {
      imageSets[palette] = new Image[parts.length];
    }

    for (int i = first; i <= last; ++i) {
      // buildImage gives null for an empty frame; drawFrame then falls back to drawing its parts.
      imageSets[palette][i] = buildImage(i, palette);
    }
  }

  /** The frame's image in colorMode, its top-left at the frame's bounding-box top-left. */
  public Image getImage(int frame) {
    // Example: 3 palettes, 10 frames and colorMode 4 give mode 1, so frame 2 sits at index 12.
    int index = mode() * parts.length + frame;
    if (imageCache == null) {
      imageCache = new Image[colors.length * parts.length];
    }

    if (imageCache[index] == null) {
      imageCache[index] = buildImage(frame, mode());
    }
    return imageCache[index];
  }

  public void drawFrameEx(Graphics g, int anim, int index, int x, int y, int flags, int dx, int dy) {
    drawFrame(g, animFrames[anim][index], x, y, flags, dx, dy);
  }

  /**
   * Flags bit 0 mirrors about the origin horizontally (an actor facing left), bit 1 vertically. A
   * prerendered image goes through drawRegion, whose transforms 2 (mirror) and 1 (mirror and turn
   * by 180, i.e. flip vertically) are the two flag bits swapped.
   */
  public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
    x += dx;
    y += dy;
    // Only the current palette's prerendered images are used; getImage's cache is not consulted
    // here.
    Image image = imageSets != null && imageSets[mode()] != null ? imageSets[mode()][frame] : null;
    if (image != null) {
      measure(frame);
      // Flag 1 becomes transform 2 and flag 2 becomes 1; both give 3, a half turn. Mirrored, the
      // box [boxX, boxX + boxW) maps to [-boxX - boxW, -boxX): with boxX -4 and boxW 10 the left
      // edge moves from x - 4 to x - 6.
      g.drawRegion(image, 0, 0, boxW, boxH, (flags & 1) << 1 | (flags & 2) >> 1,
          (flags & 1) != 0 ? x - boxX - boxW : x + boxX, (flags & 2) != 0 ? y - boxY - boxH : y + boxY, Graphics.TOP | Graphics.LEFT);
      return;
    }

    int[] frameParts = parts[frame];
    for (int i = 0; i < frameParts.length; i += 3) {
      int module = 3 * frameParts[i];
      // Parts mirror the same way: a part at dx 2 and 6 wide spans x - 8 to x - 2 when flipped.
      fillModule(g, module, (flags & 1) != 0 ? x - frameParts[i + 1] - modules[module] : x + frameParts[i + 1],
          (flags & 2) != 0 ? y - frameParts[i + 2] - modules[module + 1] : y + frameParts[i + 2]);
    }
  }

  /** The module's top-left at x, y; a flat box looks the same mirrored, so flags change nothing. */
  public void drawModule(Graphics g, int module, int x, int y, int flags) {
    fillModule(g, 3 * module, x, y);
  }

  private void fillModule(Graphics g, int module, int x, int y) {
    // module is already the index of the module's first int, not its number. Alpha 0 marks a
    // colour that is not drawn; any other alpha draws opaque, as setColor keeps only the RGB
    // bytes.
    int color = colors[mode()][modules[module + 2]];
    if (color >>> 24 != 0) {
      g.setColor(color);
      g.fillRect(x, y, modules[module], modules[module + 1]);
    }
  }

  // Tile sets may have fewer palettes than the colour modes a level asks for.
  private int mode() {
    // Example: colorMode 3 with 2 palettes uses palette 1.
    return colorMode % colors.length;
  }

  private void measure(int frame) {
    int[] frameParts = parts[frame];
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    for (int i = 0; i < frameParts.length; i += 3) {
      int module = 3 * frameParts[i];
      int x = frameParts[i + 1];
      int y = frameParts[i + 2];
      // The first part sets all four edges, so the zero starts remain only for a frame with no
      // parts, which measures as a 0 x 0 box at 0, 0.
      if (i == 0 || x < left) {
        left = x;
      }
      if (i == 0 || y < top) {
        top = y;
      }
      if (i == 0 || x + modules[module] > right) {
        right = x + modules[module];
      }
      if (i == 0 || y + modules[module + 1] > bottom) {
        bottom = y + modules[module + 1];
      }
    }
    // Callers must read these before any other measure call. Example: parts at (-4, -8) of 8 x 8
    // and at (2, 0) of 6 x 4 give a box at -4, -8 of 12 x 12.
    boxX = left;
    boxY = top;
    boxW = right - left;
    boxH = bottom - top;
  }

  /**
   * The pixel map is built once per frame and shared by every palette, as palettes keep their
   * transparent colours in the same slots; like fillModule it skips parts of such a colour. An empty
   * frame gets no image (createRGBImage takes no empty size) and draws nothing through its parts.
   */
  private Image buildImage(int frame, int palette) {
    measure(frame);
    int size = boxW * boxH;
    if (size == 0) {
      return null;
    }

    if (pixelCache == null) {
      pixelCache = new byte[parts.length][];
    }

    byte[] map = pixelCache[frame];
    if (map == null) {
      map = pixelCache[frame] = new byte[size];
      int[] frameParts = parts[frame];
      for (int i = 0; i < frameParts.length; i += 3) {
        int module = 3 * frameParts[i];
        if (colors[palette][modules[module + 2]] >>> 24 == 0) {
          continue;
        }

        for (int y = 0; y < modules[module + 1]; ++y) {
          for (int x = 0; x < modules[module]; ++x) {
            // Stores colour index + 1 so that 0 means no part; later parts overwrite earlier ones
            // where they overlap.
            map[(frameParts[i + 2] - boxY + y) * boxW + frameParts[i + 1] - boxX + x] = (byte) (modules[module + 2] + 1);
          }
        }
      }
    }

    // The buffer only grows and is shared by all sets; only its first size entries are filled and
    // used.
    if (pixelBuffer == null || pixelBuffer.length < size) {
      pixelBuffer = new int[size];
    }

    for (int i = 0; i < size; ++i) {
      pixelBuffer[i] = map[i] == 0 ? 0 : colors[palette][(map[i] & 0xff) - 1];
    }
    return Image.createRGBImage(pixelBuffer, boxW, boxH, true);
  }

  /**
   * The glyph art is missing, so text uses the device font. Bold medium gives 14- to 15-px lines,
   * so a 240-px page holds the longest help and about pages and a menu row of 18 px holds a line.
   */
  public void prepare() {
    // Must run before any text call, since they all read font.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }

  /** Lines wrap to the room the anchor leaves on the 320-px screen, less 4-px margins. */
  public void drawText(Graphics g, String text, int x, int y, int anchor) {
    // Example: HCENTER at x 160 gives room 320 and a wrap width of 312; RIGHT at x 318 and LEFT at
    // x 2 both give 310.
    int room = (anchor & Graphics.HCENTER) != 0 ? 2 * Math.min(x, 320 - x) : (anchor & Graphics.RIGHT) != 0 ? x : 320 - x;
    drawTextWrapped(g, text, x, y, room - 8, anchor);
  }

  // one line: a width no line reaches
  public void drawTextMode(Graphics g, String text, int x, int y, int anchor) {
    // '\n' still splits the text, as wrap always does.
    drawTextWrapped(g, text, x, y, 32767, anchor);
  }

  /**
   * Places the whole block by the anchor: HCENTER centres each line, RIGHT, else LEFT; BOTTOM,
   * VCENTER, else the top. MIDP's drawString takes no VCENTER, so every line is drawn from its
   * top-left.
   */
  public void drawTextWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
    Vector lines = wrap(text, width);
    int height = font.getHeight();
    if ((anchor & Graphics.BOTTOM) != 0) {
      // Example: 2 lines of height 15 start 30 px above y with BOTTOM, 15 px above with VCENTER.
      y -= lines.size() * height;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= lines.size() * height / 2;
    }

    g.setFont(font);
    // Text takes colour 0 of the current palette.
    g.setColor(colors[mode()][0]);
    for (int i = 0; i < lines.size(); ++i) {
      String line = (String) lines.elementAt(i);
      // Measured first with a null Graphics so HCENTER and RIGHT can place the line before it is
      // drawn.
      int lineWidth = drawLine(null, line, 0, line.length(), 0, 0);
      drawLine(g, line, 0, line.length(),
          (anchor & Graphics.HCENTER) != 0 ? x - lineWidth / 2 : (anchor & Graphics.RIGHT) != 0 ? x - lineWidth : x, y + i * height);
      lastTextWidth = lineWidth;
    }
  }

  // Splits at '\n', then breaks each line at the last space that keeps it within width.
  private Vector wrap(String text, int width) {
    Vector lines = new Vector();
    int start = 0;
    while (true) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }

      int space = -1;
      // i runs up to end inclusive so the segment's end counts as a break point.
      for (int i = start; i <= end; ++i) {
        if (i == end || text.charAt(i) == ' ') {
          // space > start keeps a single word wider than width on a line of its own. Example:
          // width 100 and "ONE TWO THREE": if "ONE TWO" measures over 100 at its following space,
          // "ONE" is emitted and the line restarts at "TWO".
          if (space > start && drawLine(null, text, start, i, 0, 0) > width) {
            lines.addElement(text.substring(start, space));
            start = space + 1;
          }
          space = i;
        }
      }

      lines.addElement(text.substring(start, end));
      // A text ending in '\n' gets one last empty line, as the loop runs once more from past that
      // character.
      if (end == text.length()) {
        return lines;
      }
      start = end + 1;
    }
  }

  /**
   * Draws text[from..to) with its top-left at x, y and returns its width; a null g only measures.
   * The pack strings are upper case, so 'a' and 'b' are free to be the menu's right and left
   * arrows: filled triangles as high as the font.
   */
  private int drawLine(Graphics g, String text, int from, int to, int x, int y) {
    int height = font.getHeight();
    int left = x;
    for (int i = from; i <= to; ++i) {
      // The position just past the end reads as 0 so the last run of plain text is flushed.
      char c = i < to ? text.charAt(i) : 0;
      if (i == to || c == 'a' || c == 'b') {
        if (i > from) {
          if (g != null) {
            g.drawSubstring(text, from, i - from, x, y, Graphics.TOP | Graphics.LEFT);
          }
          // The width comes from the font even when g is null, so measuring and drawing advance x
          // alike.
          x += font.substringWidth(text, from, i - from);
        }
        if (i < to) {
          if (g != null) {
            // 'a' puts the tip right of the base, 'b' left. Example: height 14 puts base and tip 7
            // px apart, 1 px in, and the arrow advances x by 9.
            int tip = c == 'a' ? x + 1 + height / 2 : x + 1;
            int base = c == 'a' ? x + 1 : x + 1 + height / 2;
            g.fillTriangle(base, y, base, y + height, tip, y + height / 2);
          }
          x += height / 2 + 2;
        }
        from = i + 1;
      }
    }
    return x - left;
  }
}
