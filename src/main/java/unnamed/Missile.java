package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shot flying straight in one of the eight directions until it hits, flies its range, leaves the
 * map or meets rock. Kind 1 is the heavy shot.
 */
public class Missile extends Entity {

  private static final int SPEED = 3;    // pixels a frame
  private static final int RANGE = 150;  // pixels it flies

  public Entity launcher;
  public int damage;
  private int dx, dy;
  private int travelled;

  public Missile(GameEngine engine, Entity launcher, int kind, int x, int y, int facing) {
    // A 3 by 3 box centred on the given point.
    super(x - 1, y - 1, 3, 3);
    this.engine = engine;
    this.launcher = launcher;
    damage = (kind == 1) ? 20 : 10;
    dx = engine.map.dirX(facing) * SPEED;
    dy = engine.map.dirY(facing) * SPEED;
  }

  public void update(long time) {
    // The old place is marked before the move, so the last position is erased.
    engine.map.invalidate(x, y, width, height);
    x += dx; y += dy;
    travelled += SPEED;
    // Only the centre pixel is tested, against terrain and the map edge; units do not stop it
    // here.
    if ((travelled > RANGE) || !engine.map.isFree(x + 1, y + 1, false))
      alive = false;
    onScreen = engine.map.isVisible(this);
  }

  public void paint(Graphics g) {
    if (!alive || !onScreen) return;
    g.setClip(0, 0, engine.map.viewWidth, engine.map.viewHeight);
    g.setColor((damage > 10) ? 0xff8000 : 0xffff00);
    g.fillRect(x - engine.map.offsetX, y - engine.map.offsetY, width, height);
  }

} // END Missile class
