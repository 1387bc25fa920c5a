package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared game resources: pictures, texts, settings, saved data, sizes and drawing helpers.
 */
public class Board {

  // sizes in map pixels
  public static final int tileWidth = 30;   // scale of the level files and unit size
  public static final int tileHeight = 30;
  public static final int cellWidth = 15;   // grid of paths and occupied cells
  public static final int cellHeight = 15;
  public static final int doubleTile = 60;

  public static int progress;  // loading steps done, 0 to 12
  public static char[] settings;  // '1'/'0': [0] pathfinding, [1] pointer cursor drawn
  public static Display display;  // set by the MIDlet, used for vibration
  static SoundManager sound;  // set by SoundManager.init, used for the music volume

  // pictures
  public static Image logo, sideImage, bgImage, cursorImage, effectImage, sprites;
  public static Image unitImage, wallImage, towerImage, buildImage;

  private static Class resources;  // class used to load resources
  private static int viewWidth, viewHeight;  // map view, where entities may draw
  private static Random random = new Random();

  public static void init(Class c) {
    resources = c;
  }

  /** Load the settings and all pictures, counting the steps in progress */
  public static void load() {
    // Steps are settings 1, menu pictures 2, eight pictures 8 and the collection 1, ending at 12.
    progress = 0;
    // settings.txt needs a first line. With no file, loadTexts gives an empty array and [0]
    // throws.
    settings = loadTexts("settings.txt")[0].toCharArray(); progress++;
    refresh(); progress += 2;
    bgImage = loadImage("background.png"); progress++;
    cursorImage = loadImage("cursor.png"); progress++;
    effectImage = loadImage("effect.png"); progress++;
    sprites = loadImage("sprites.png"); progress++;
    unitImage = loadImage("units.png"); progress++;
    wallImage = loadImage("walls.png"); progress++;
    towerImage = loadImage("towers.png"); progress++;
    buildImage = loadImage("build.png"); progress++;
    System.gc(); progress++;
  }

  /** Drop the menu pictures while playing */
  public static void reset() {
    // Dropping the references lets the collector free them; refresh loads them again.
    logo = null; sideImage = null;
    System.gc();
  }

  /** Bring back the menu pictures */
  public static void refresh() {
    if (logo == null) logo = loadImage("logo.png");
    if (sideImage == null) sideImage = loadImage("side.png");
  }

  public static void setViewport(int w, int h) {
    viewWidth = w; viewHeight = h;
  }

  private static Image loadImage(String name) {
    try {
      // A missing or unreadable picture gives null, which callers must allow for.
      return Image.createImage("/" + name);
    } catch (Exception e) {
      return null;
    }
  }

  /** Read a whole resource, or null when there is none */
  public static byte[] readFile(String name) {
    try {
      // A missing resource gives a null stream. The exception that follows is caught and null is
      // returned.
      InputStream in = resources.getResourceAsStream("/" + name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      int n;
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  public static boolean fileExists(String name) {
    return readFile(name) != null;
  }

  /** Read a UTF-8 text resource, one string a line */
  public static String[] loadTexts(String name) {
    String text;
    try {
      text = new String(readFile(name), "UTF-8");
    } catch (Exception e) {
      return new String[0];
    }
    Vector lines = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if ((i == text.length()) || (text.charAt(i) == '\n')) {
        String line = text.substring(start, i);
        // Drops the carriage return of a CRLF line ending.
        if (line.endsWith("\r"))
          line = line.substring(0, line.length() - 1);
        // Only a trailing empty piece is dropped: "a\nb\n" gives a, b and "a\n\nb" gives a, empty,
        // b.
        if ((i < text.length()) || (line.length() > 0))
          lines.addElement(line);
        start = i + 1;
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** Keep the bytes as the record of the record store */
  public static void saveData(String store, int id, byte[] data) {
    try {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      // Record ids start at 1. Empty records are added until the id exists, since setRecord fails
      // on a missing id.
      while (rs.getNumRecords() < id)
        rs.addRecord(null, 0, 0);
      rs.setRecord(id, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      System.out.println("save failed: " + e);
    }
  }

  /** Read a record of the record store, or null when nothing is saved */
  public static byte[] loadData(String store, int id) {
    try {
      // false means a missing store is not created; the exception then gives null.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] data = rs.getRecord(id);
      rs.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public static void vibrate(int ms) {
    if (display != null)
      display.vibrate(ms);
  }

  public static void setMusicVolume(int volume) {
    if (sound != null)
      sound.setVolume(volume);
  }

  public static int toUnsigned(byte b) {
    // Java bytes are signed: 0xC8 reads -56 and comes back as 200.
    return b & 0xff;
  }

  /** 0 to n - 1 */
  public static int randomInt(int n) {
    return random.nextInt(n);
  }

  /**
   * Clear a screen rectangle of the map view to the ground colour and keep drawing inside it
   */
  public static void clearRect(Graphics g, int x, int y, int w, int h) {
    // The clip is reset to the view first, since clipRect only narrows the clip already set.
    g.setClip(0, 0, viewWidth, viewHeight);
    g.clipRect(x, y, w, h);
    g.setColor(0x587838);
    g.fillRect(x, y, w, h);
  }

  /** Bar of w pixels, filled in the colour by value of max */
  public static void drawBar(Graphics g, int x, int y, int w, int color, int max, int value) {
    g.setColor(0x400000);
    g.fillRect(x, y, w, 3);
    if (max > 0) {
      g.setColor(color);
      // Filled width scales with the value: w 30, max 100, value 50 gives 15 pixels. Values over
      // max fill it all.
      g.fillRect(x, y, w * Math.min(value, max) / max, 3);
    }
  }

} // END Board class
