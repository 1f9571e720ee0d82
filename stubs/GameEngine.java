import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion (ad) service, which is not rebuilt here. It shows a
 * blank banner and a plain page listing the labels and game codes it is given; selecting a game
 * opens nothing and only leaves the page.
 */
public final class GameEngine {
  public static Image bannerImage;
  private static boolean ready;
  private int width;
  private int height;
  private String[] codes;
  private String[] labels;
  private String rightLabel;
  private String leftLabel;
  private int cursor;

  /**
   * The real service would fetch its catalogue here; the stand-in only makes its blank banner.
   */
  public static void start(String game, boolean banner, boolean a, boolean b, boolean c) {
    bannerImage = Image.createImage(24, 12);
    ready = banner;
  }

  public static boolean isReady() {
    return ready;
  }

  public static void drawBanner(Graphics graphics, int x, int y, int anchor) {
    graphics.drawImage(bannerImage, x, y, anchor);
  }

  public GameEngine(int width, int height, MIDlet midlet, Canvas canvas, int count, boolean banner, String game,
      String[] codes, String[] labels, String rightLabel, String leftLabel) {
    this.width = width;
    this.height = height;
    this.codes = codes;
    this.labels = labels;
    this.rightLabel = rightLabel;
    this.leftLabel = leftLabel;
  }

  /**
   * Keys as GameScreen.updateMoreGames codes them: 1 select, 2 back, 3..6 left, right, up, down.
   * Returns true when the page is left.
   */
  public boolean update(Graphics graphics, int key) {
    if (key == 1 || key == 2) {
      return true;
    }
    if (key == 3 || key == 5) {
      cursor = (cursor + codes.length - 1) % codes.length;
    } else if (key == 4 || key == 6) {
      cursor = (cursor + 1) % codes.length;
    }

    Font font = Font.getDefaultFont();
    int line = font.getHeight() + 2;
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, height);
    graphics.setFont(font);
    graphics.setColor(0xffffff);
    graphics.drawString(labels[0], width / 2, 8, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < codes.length; ++i) {
      graphics.setColor(i == cursor ? 0xffcc00 : 0xffffff);
      graphics.drawString(codes[i], width / 2, 8 + line * (i + 2), Graphics.TOP | Graphics.HCENTER);
    }

    graphics.setColor(0xaaaaaa);
    for (int i = 1; i < labels.length; ++i) {
      graphics.drawString(labels[i], width / 2, 8 + line * (codes.length + i + 2), Graphics.TOP | Graphics.HCENTER);
    }

    graphics.setColor(0xffffff);
    graphics.drawString(leftLabel, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString(rightLabel, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    return false;
  }
}
