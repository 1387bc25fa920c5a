package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Anything placed on the map: units and buildings (Tile), moving units (Actor) and missiles.
 * Positions and sizes are map pixels.
 */
public abstract class Entity {
  public int x, y;  // top left corner
  public int width, height;
  public int halfWidth, halfHeight;
  public GameEngine engine;
  public int type;  // below 100 a tile, 100 a commander, 101-104 an actor
  public boolean alive = true;
  public boolean selected;
  public boolean onScreen;  // inside the view and not hidden by fog
  public boolean dirty;  // needs repaint
  public int blinkTimer;  // blinks left after a selection
  public long lastTime;  // time of the last blink
  public int hp, maxHp;  // hit points

  /**
   * Constructor
   */
  public Entity(int x, int y, int width, int height) {
    this.x = x; this.y = y;
    this.width = width; this.height = height;
    halfWidth = width / 2; halfHeight = height / 2;
  }

  /**
   * Create an empty entity of the type, to be filled by readHeader or readFull
   */
  public static Entity create(int type) {
    // Every type below 100 makes a Tile, 100 makes a Bonus and any other makes a Chaser.
    if (type < 100)
      return new Tile(type);
    else if (type == 100)
      return new Bonus();
    else
      return new Chaser(type);
  }

  /**
   * Type of the level-file record at the offset (the byte after its 4-byte label)
   */
  public static int readType(byte[] buffer, int offset) {
    // Signed: a type byte of 128 or more reads negative.
    return buffer[offset + 4];
  }

  /**
   * Check that lo <= v <= hi
   */
  public static boolean inRange(int lo, int hi, int v) {
    return (v >= lo) && (v <= hi);
  }

  /**
   * Check if the centre is within one pixel of the point
   */
  public boolean reached(int px, int py) {
    // One pixel of slack each way: a centre at 15 reaches points 14 to 16.
    return inRange(px - 1, px + 1, x + halfWidth) && inRange(py - 1, py + 1, y + halfHeight);
  }

  /**
   * Check if the point is inside the entity
   */
  public boolean contains(int px, int py) {
    return (px >= x) && (px < x + width) && (py >= y) && (py < y + height);
  }

  /**
   * Check if the rectangle shares a pixel with the entity
   */
  public boolean overlaps(int rx, int ry, int rw, int rh) {
    // Strict comparisons mean rectangles that only meet at an edge do not overlap, such as x 0
    // width 30 and x 30.
    return (rx < x + width) && (x < rx + rw) && (ry < y + height) && (y < ry + rh);
  }

  public boolean collidesWith(Entity e) {
    return overlaps(e.x, e.y, e.width, e.height);
  }

  /**
   * Check if the entity can be taken from (harvested) by the other one, which must touch it
   */
  public boolean isAvailableTo(Entity e) {
    return alive && collidesWith(e);
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  //
  // Serialization routines: type and position; Actor and Tile keep more
  //

  /**
   * Level-file record: 4-byte label, type, x and y
   */
  public int readHeader(byte[] buffer, int offset) {
    offset += 4;  // skip label
    // Signed here but unsigned in readFull: a byte of 200 reads -56 here and 200 there.
    type = buffer[offset++];
    // Two bytes big-endian, 0 to 65535: 0x01 0x2C gives 300.
    x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    return offset;
  }

  public int save(ByteArrayOutputStream stream, int offset) {
    stream.write(type);
    // No label is written; this is the layout readFull reads. The offset comes back unchanged.
    stream.write(x / 256); stream.write(x % 256);
    stream.write(y / 256); stream.write(y % 256);
    return offset;
  }

  public int readFull(byte[] buffer, int offset) {
    type = Board.toUnsigned(buffer[offset++]);
    x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    return offset;
  }

} // END Entity class
