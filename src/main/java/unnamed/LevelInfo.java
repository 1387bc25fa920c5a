package unnamed;

import java.util.Vector;

/** Level information and unit placement */
public class LevelInfo {

  private TileMap world;

  public String name;    // level file name
  public String title;   // displayed level name
  public String description;  // briefing text
  public int money;      // money at the start
  public int groupId;    // group this level belongs to (0 if none)
  /**
   * Filled only by readUnits. Set to null by clear, after which getUnit and getCount fail.
   */
  private Vector units;  // units placed on the level


  /** Constructor */
  public LevelInfo(TileMap world) {
    this.world = world;
    groupId = 0;
    units = new Vector();
  }


  /** Get the unit at the index */
  public Entity getUnit(int index) {
    return (Entity)units.elementAt(index);
  }

  /** Get number of available units */
  public int getCount() {
    return units.size();
  }


  /** Read a list of units and their locations */
  public int readUnits(byte[] buffer, int offset) {
    // Skips a 4-byte header, then reads groupId as a big-endian 16-bit value.
    offset += 4;
    name = "";
    groupId = Board.toUnsigned(buffer[offset]) * 256 + Board.toUnsigned(buffer[offset + 1]);
    offset += 2;
    // read units
    int index = 0;
    // Reads consecutive tag-2 records. It stops at any other tag or one byte before the end of the
    // buffer.
    while ((offset < buffer.length - 1) &&
        (TileMap.readTag(buffer, offset) == 2)) {
      Entity unit = Entity.create(Entity.readType(buffer, offset));
      unit.engine = world.engine;
      offset = unit.readHeader(buffer, offset);
      units.addElement(unit);
    }
    return offset;
  }

  /** Clear memory consumed by the level info */
  public void clear() {
    units.removeAllElements(); units = null;
    System.gc();
  }

} // END LevelInfo class
