package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation played from a picture of rows x columns frames, each shown for frameTime ms, the
 * whole played the given number of times.
 */
public class Effect {

  public int x, y, width, height;  // map pixels
  private GameEngine engine;
  private Image image;
  private int columns, frames, frameTime, repeats;
  private int frame = -1;  // frame shown
  private long delay, startTime;
  private boolean started, alive = true;

  public Effect(GameEngine engine, Image image, int x, int y, int rows, int columns,
      int frameTime, int repeats) {
    this.engine = engine; this.image = image;
    this.x = x; this.y = y;
    this.columns = columns; this.frames = rows * columns;
    this.frameTime = frameTime; this.repeats = repeats;
    width = image.getWidth() / columns;
    height = image.getHeight() / rows;
  }

  /** Wait before the first frame */
  public void setDelay(int ms) {
    delay = ms;
  }

  public void start(boolean b) {
    started = b;
    // The delay is read here, so setDelay must come before start.
    startTime = System.currentTimeMillis() + delay;
  }

  public void update(long time) {
    if (!started || (time < startTime)) return;
    // The frame follows the elapsed time, so late updates skip frames: 250 ms at 100 ms a frame
    // gives frame 2.
    int f = (int)((time - startTime) / frameTime);
    if (f >= frames * repeats) {
      alive = false;
    } else if (f % frames != frame) {
      frame = f % frames;
      engine.map.invalidate(x, y, width, height);
    }
  }

  public boolean isAlive() {
    return alive;
  }

  public void paint(Graphics g) {
    // frame stays -1 until the first update after the start time, so nothing shows during the
    // delay.
    if ((frame < 0) || !alive) return;
    int sx = x - engine.map.offsetX, sy = y - engine.map.offsetY;
    g.setClip(0, 0, engine.map.viewWidth, engine.map.viewHeight);
    g.clipRect(sx, sy, width, height);
    // Shifts the picture so the wanted frame lands in the clip.
    g.drawImage(image, sx - (frame % columns) * width, sy - (frame / columns) * height,
      Graphics.TOP | Graphics.LEFT);
  }

} // END Effect class
