package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world map: terrain cells, cells taken by units, fog of war, the levels of the world file
 * and the view into the map. Terrain and occupied cells use the cell grid (Board.cellWidth), fog
 * uses the tile grid (Board.tileWidth).
 */
public class TileMap {

  // direction steps, 0 up and clockwise to 7
  private static final int[] stepX = { 0, 1, 1, 1, 0, -1, -1, -1 };
  /**
   * Index pairs: 0 up, 2 right, 4 down, 6 left, and the odd ones the diagonals between.
   */
  private static final int[] stepY = { -1, -1, 0, 1, 1, 1, 0, -1 };

  public GameEngine engine;
  public int mapWidth, mapHeight;    // map size in pixels
  public int viewWidth, viewHeight;  // size of the view
  public int offsetX, offsetY;       // top left corner of the view

  private int panelTileW, panelTileH;  // size of a tile on the map panel
  private int cols, rows;        // map size in cells
  private byte[] terrain;        // 0 ground, anything else rock
  private boolean[] occupied;    // cells taken by units
  private boolean[] revealed;    // tiles seen by the player
  private boolean[] dirty;       // cells to redraw
  private boolean allDirty;      // redraw every cell in the view
  private boolean wholeMap;      // whole map shown
  private Vector levels;         // LevelInfo of each level of the world

  /** Constructor */
  public TileMap(GameEngine engine, int viewWidth, int viewHeight, int panelTileW, int panelTileH) {
    this.engine = engine;
    this.viewWidth = viewWidth; this.viewHeight = viewHeight;
    this.panelTileW = panelTileW; this.panelTileH = panelTileH;
    levels = new Vector();
  }

  /** 4-byte big-endian label of a block or record */
  public static int readTag(byte[] buffer, int offset) {
    int tag = 0;
    for (int i = 0; i < 4; i++)
      tag = tag * 256 + Board.toUnsigned(buffer[offset + i]);
    return tag;
  }

  /**
   * Read the world file: a label, the size in cells (2 bytes each), a terrain byte for each cell,
   * then the level blocks with their units
   */
  public void loadTiles(byte[] buffer, int offset) {
    offset += 4;  // skip label
    int c = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    int r = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    setSize(c, r);
    // One terrain byte per cell, row by row, at index row * cols + column.
    System.arraycopy(buffer, offset, terrain, 0, cols * rows);
    offset += cols * rows;
    levels.removeAllElements();
    // Level blocks follow until the buffer ends or a label other than 3 appears.
    while ((offset < buffer.length - 1) && (readTag(buffer, offset) == 3)) {
      LevelInfo level = new LevelInfo(this);
      offset = level.readUnits(buffer, offset);
      levels.addElement(level);
    }
  }

  private void setSize(int c, int r) {
    cols = c; rows = r;
    mapWidth = cols * Board.cellWidth; mapHeight = rows * Board.cellHeight;
    terrain = new byte[cols * rows];
    occupied = new boolean[cols * rows];
    dirty = new boolean[cols * rows];
    // Fog uses whole tiles. 21 cols make 315 pixels and 10 tiles, so pixels 300 to 314 belong to
    // no tile and always read as unseen.
    revealed = new boolean[(mapWidth / Board.tileWidth) * (mapHeight / Board.tileHeight)];
    // Every resize redraws all cells at the next drawTiles.
    allDirty = true;
  }

  /** Read the title, description and money of each level, three lines a level */
  public void loadMap(String name) {
    String[] lines = Board.loadTexts(name);
    // Stops at the fewer of levels and whole three-line groups. Levels without lines keep what
    // they had.
    for (int i = 0; (i < levels.size()) && (i * 3 + 2 < lines.length); i++) {
      LevelInfo level = (LevelInfo)levels.elementAt(i);
      level.title = lines[i * 3];
      level.description = lines[i * 3 + 1];
      // The money line must hold a number after trimming, or parseInt throws.
      level.money = Integer.parseInt(lines[i * 3 + 2].trim());
    }
  }

  public int countLevels() {
    return levels.size();
  }

  /** Level n, counted from 1 */
  public LevelInfo getLevel(int n) {
    return (LevelInfo)levels.elementAt(n - 1);
  }

  //
  // View and drawing
  //

  /** Centre the view on the point, keeping it inside the map */
  public void scrollTo(int cx, int cy) {
    // Clamped so the view stays inside the map. The left edge wins on a map narrower than the
    // view. Map 300, view 240, cx 290 gives 60.
    int x = Math.max(0, Math.min(cx - viewWidth / 2, mapWidth - viewWidth));
    int y = Math.max(0, Math.min(cy - viewHeight / 2, mapHeight - viewHeight));
    if ((x != offsetX) || (y != offsetY)) {
      offsetX = x; offsetY = y;
      invalidate(offsetX, offsetY, viewWidth, viewHeight);
    }
  }

  /** Redraw the whole view at the next drawTiles */
  public void setDirty(boolean b) {
    allDirty = b;
  }

  /**
   * Mark the cells under the map rectangle for redrawing, one pixel round it for units that moved
   * a step, and the entities there
   */
  public void invalidate(int x, int y, int w, int h) {
    // Example: x 31, w 15 marks columns 2 to 3, pixels 30 to 59.
    int c0 = Math.max(0, (x - 1) / Board.cellWidth);
    int r0 = Math.max(0, (y - 1) / Board.cellHeight);
    int c1 = Math.min(cols - 1, (x + w) / Board.cellWidth);
    int r1 = Math.min(rows - 1, (y + h) / Board.cellHeight);
    for (int r = r0; r <= r1; r++)
      for (int c = c0; c <= c1; c++)
        dirty[r * cols + c] = true;
    engine.invalidateRect(x, y, w, h);
  }

  /** Mark the cells within r cells of the point */
  public void invalidateAt(int px, int py, int r) {
    // r 1 marks three by three cells round the point, 45 by 45 pixels.
    invalidate(px - r * Board.cellWidth, py - r * Board.cellHeight,
      (2 * r + 1) * Board.cellWidth, (2 * r + 1) * Board.cellHeight);
  }

  /** Draw the cells of the view that need it, with the view's corner at x, y */
  public void drawTiles(Graphics g, int x, int y) {
    int c0 = offsetX / Board.cellWidth, r0 = offsetY / Board.cellHeight;
    int c1 = Math.min(cols - 1, (offsetX + viewWidth) / Board.cellWidth);
    int r1 = Math.min(rows - 1, (offsetY + viewHeight) / Board.cellHeight);
    for (int r = r0; r <= r1; r++) {
      for (int c = c0; c <= c1; c++) {
        int i = r * cols + c;
        if (allDirty || dirty[i]) {
          int sx = x + c * Board.cellWidth - offsetX, sy = y + r * Board.cellHeight - offsetY;
          Board.clearRect(g, sx, sy, Board.cellWidth, Board.cellHeight);
          if (terrain[i] != 0) {
            g.setColor(0x707070);
            g.fillRect(sx, sy, Board.cellWidth, Board.cellHeight);
          }
        }
      }
    }
    // Flags outside the view are cleared too. scrollTo marks the whole view again when it moves.
    allDirty = false;
    for (int i = 0; i < dirty.length; i++)
      dirty[i] = false;
  }

  /** Cover the tiles of the view the player has not seen */
  public void drawOverlay(Graphics g) {
    if (wholeMap) return;
    g.setColor(0);
    // Starts at the tile holding the view's corner and runs while a tile starts inside the view,
    // so partly shown tiles are covered.
    for (int ty = offsetY / Board.tileHeight; ty * Board.tileHeight < offsetY + viewHeight; ty++)
      for (int tx = offsetX / Board.tileWidth; tx * Board.tileWidth < offsetX + viewWidth; tx++)
        if (!isRevealed(tx, ty))
          g.fillRect(tx * Board.tileWidth - offsetX, ty * Board.tileHeight - offsetY,
            Board.tileWidth, Board.tileHeight);
  }

  private boolean isRevealed(int tx, int ty) {
    int tilesX = mapWidth / Board.tileWidth;
    if ((tx < 0) || (ty < 0) || (tx >= tilesX) || (ty >= mapHeight / Board.tileHeight))
      return false;
    return wholeMap || revealed[ty * tilesX + tx];
  }

  /** Lift the fog within r tiles of the point, and find what shows now */
  public void revealArea(int px, int py, int r) {
    int tilesX = mapWidth / Board.tileWidth, tilesY = mapHeight / Board.tileHeight;
    // A square of 2r + 1 tiles a side round the point's tile: r 1 gives 3 by 3.
    for (int ty = py / Board.tileHeight - r; ty <= py / Board.tileHeight + r; ty++) {
      for (int tx = px / Board.tileWidth - r; tx <= px / Board.tileWidth + r; tx++) {
        if ((tx >= 0) && (ty >= 0) && (tx < tilesX) && (ty < tilesY) && !revealed[ty * tilesX + tx]) {
          revealed[ty * tilesX + tx] = true;
          invalidate(tx * Board.tileWidth, ty * Board.tileHeight, Board.tileWidth, Board.tileHeight);
        }
      }
    }
    engine.refreshVisibility();
  }

  /** Show or hide the whole map */
  public void toggleWholeMap() {
    wholeMap = !wholeMap;
    allDirty = true;
    engine.refreshVisibility();
  }

  public int getContentWidth() {
    // Example: a 300-pixel map is 10 tiles; with 4-pixel panel tiles the panel is 40 wide.
    return mapWidth / Board.tileWidth * panelTileW;
  }

  public int getContentHeight() {
    return mapHeight / Board.tileHeight * panelTileH;
  }

  /** Draw the map panel at x, y with the view marked on it */
  public void drawPanel(Graphics g, int x, int y) {
    for (int ty = 0; ty < mapHeight / Board.tileHeight; ty++) {
      for (int tx = 0; tx < mapWidth / Board.tileWidth; tx++) {
        // Each 30-pixel tile covers 2 by 2 cells and shows its top left cell: tile 3, 2 samples
        // column 6, row 4.
        int i = (ty * Board.tileHeight / Board.cellHeight) * cols + tx * Board.tileWidth / Board.cellWidth;
        g.setColor(!isRevealed(tx, ty) ? 0 : (terrain[i] != 0) ? 0x707070 : 0x587838);
        g.fillRect(x + tx * panelTileW, y + ty * panelTileH, panelTileW, panelTileH);
      }
    }
    g.setColor(0xffffff);
    // Map pixels scaled to the panel: offsetX 60 with 4-pixel panel tiles gives 8.
    g.drawRect(x + offsetX * panelTileW / Board.tileWidth, y + offsetY * panelTileH / Board.tileHeight,
      viewWidth * panelTileW / Board.tileWidth, viewHeight * panelTileH / Board.tileHeight);
  }

  /** Check if the entity is in the view and not hidden by fog */
  public boolean isVisible(Entity e) {
    return e.overlaps(offsetX, offsetY, viewWidth, viewHeight) &&
      isRevealed((e.x + e.halfWidth) / Board.tileWidth, (e.y + e.halfHeight) / Board.tileHeight);
  }

  //
  // Cells and ways
  //

  /** Take (free false) or free the cells under the entity */
  public void setObjectDirty(Entity e, boolean free) {
    // Covers first to last pixel: x 10, width 30 is pixels 10 to 39, columns 0 to 2. Cells off the
    // map are skipped.
    for (int r = e.y / Board.cellHeight; r <= (e.y + e.height - 1) / Board.cellHeight; r++)
      for (int c = e.x / Board.cellWidth; c <= (e.x + e.width - 1) / Board.cellWidth; c++)
        if ((c >= 0) && (r >= 0) && (c < cols) && (r < rows))
          occupied[r * cols + c] = !free;
    invalidate(e.x, e.y, e.width, e.height);
  }

  /**
   * Terrain of the cell, or -1 when it is outside the map, rock (walls true) or taken by a unit
   * (objects true)
   */
  public int lookupTile(int cx, int cy, boolean walls, boolean objects) {
    if ((cx < 0) || (cy < 0) || (cx >= cols) || (cy >= rows))
      return -1;
    int i = cy * cols + cx;
    if ((walls && (terrain[i] != 0)) || (objects && occupied[i]))
      return -1;
    return terrain[i];
  }

  /** Check if a unit can stand at the map pixel */
  public boolean isFree(int px, int py, boolean objects) {
    // Needed because Java division truncates toward zero, so x -5 would read as column 0.
    return (px >= 0) && (py >= 0) &&
      (lookupTile(px / Board.cellWidth, py / Board.cellHeight, true, objects) != -1);
  }

  /** Check if the rectangle lies on free cells */
  private boolean isAreaFree(int x, int y, int w, int h, boolean objects) {
    if ((x < 0) || (y < 0)) return false;
    for (int r = y / Board.cellHeight; r <= (y + h - 1) / Board.cellHeight; r++)
      for (int c = x / Board.cellWidth; c <= (x + w - 1) / Board.cellWidth; c++)
        if (lookupTile(c, r, true, objects) == -1)
          return false;
    return true;
  }

  /** Check if a building can go where the entity stands: seen, free and with no actor on it */
  public boolean canPlace(Entity e) {
    if (!isVisible(e) || !isAreaFree(e.x, e.y, e.width, e.height, true))
      return false;
    return !touchesAny(engine.towers, e) && !touchesAny(engine.bonuses, e);
  }

  private boolean touchesAny(Vector list, Entity e) {
    for (int i = list.size() - 1; i >= 0; i--)
      if (e.collidesWith((Entity)list.elementAt(i)))
        return true;
    return false;
  }

  /** Check if the actor can move by dx, dy; objects: units block the way */
  public boolean tryMove(Actor actor, int dx, int dy, boolean objects) {
    return isAreaFree(actor.x + dx, actor.y + dy, actor.width, actor.height, objects);
  }

  public int dirX(int dir) {
    // dir -1, as nextDirection returns, gives no step; dir above 7 throws.
    return (dir < 0) ? 0 : stepX[dir];
  }

  public int dirY(int dir) {
    return (dir < 0) ? 0 : stepY[dir];
  }

  /** Direction from x, y toward tx, ty, or -1 at the target */
  public int nextDirection(int dir, int x, int y, int tx, int ty) {
    // Signs only, so the way is one of eight: from 0, 0 toward 100, 5 gives 3, down-right.
    int sx = (tx > x) ? 1 : (tx < x) ? -1 : 0;
    int sy = (ty > y) ? 1 : (ty < y) ? -1 : 0;
    if ((sx == 0) && (sy == 0))
      return -1;
    for (dir = 0; (stepX[dir] != sx) || (stepY[dir] != sy); dir++);
    return dir;
  }

  /** Nearest live entity of the list whose centre is within range on both axes, or null */
  public Entity findTarget(Entity from, Vector list, int range) {
    Entity best = null;
    int bestDistance = 0;
    for (int i = list.size() - 1; i >= 0; i--) {
      Entity e = (Entity)list.elementAt(i);
      int dx = Math.abs(from.x + from.halfWidth - (e.x + e.width / 2));
      int dy = Math.abs(from.y + from.halfHeight - (e.y + e.height / 2));
      // Range is tested on each axis, so it covers a square. Distance is dx + dy, and on a tie the
      // entity nearer the list's end wins.
      if (e.alive && (dx <= range) && (dy <= range) && ((best == null) || (dx + dy < bestDistance))) {
        best = e; bestDistance = dx + dy;
      }
    }
    return best;
  }

  //
  // Serialization routines: the world's cells come along, since the world is read after them
  //

  public int save(ByteArrayOutputStream stream, int n) {
    // Layout is cols, rows, terrain, occupied, revealed, view corner, then the whole-map flag;
    // load reads it in this order. Levels are not saved.
    stream.write(cols / 256); stream.write(cols % 256);
    stream.write(rows / 256); stream.write(rows % 256);
    stream.write(terrain, 0, terrain.length);
    for (int i = 0; i < occupied.length; i++)
      stream.write(occupied[i] ? 1 : 0);
    for (int i = 0; i < revealed.length; i++)
      stream.write(revealed[i] ? 1 : 0);
    stream.write(offsetX / 256); stream.write(offsetX % 256);
    stream.write(offsetY / 256); stream.write(offsetY % 256);
    stream.write(wholeMap ? 1 : 0);
    return n;
  }

  public int load(byte[] buffer, int pos) {
    int c = Board.toUnsigned(buffer[pos++]) * 256 + Board.toUnsigned(buffer[pos++]);
    int r = Board.toUnsigned(buffer[pos++]) * 256 + Board.toUnsigned(buffer[pos++]);
    // setSize makes fresh arrays from the saved size, so the flag counts match what save wrote.
    setSize(c, r);
    System.arraycopy(buffer, pos, terrain, 0, terrain.length);
    pos += terrain.length;
    for (int i = 0; i < occupied.length; i++)
      occupied[i] = (buffer[pos++] == 1);
    for (int i = 0; i < revealed.length; i++)
      revealed[i] = (buffer[pos++] == 1);
    offsetX = Board.toUnsigned(buffer[pos++]) * 256 + Board.toUnsigned(buffer[pos++]);
    offsetY = Board.toUnsigned(buffer[pos++]) * 256 + Board.toUnsigned(buffer[pos++]);
    wholeMap = (buffer[pos++] == 1);
    return pos;
  }

} // END TileMap class
