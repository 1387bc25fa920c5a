package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Movable unit with path following, combat and save state. Type 100 uses the visibility queue and
 * the missiles list; every other type uses the reachability queue and the bullets list.
 */
public class Actor extends Entity {
  // actor state
  protected int facing;
  public int sightRange;
  // actor path
  public boolean moving;
  public boolean pathRequested;  // pathfinder has been asked for a path
  protected int targetX, targetY;
  protected int moveInterval;    // how often the actor moves during pathfinding
  protected long lastUpdate;
  protected Vector path;    // current travel path cached here
  protected int pathIndex;  // current destination on the path
  protected int waypointX, waypointY;
  protected boolean stuck;  // actor can't path to the goal
  // actor combat state
  private int command;
  protected Entity target, attacker;  // target/attacker
  protected boolean attacking;   // target is in attack range
  protected int mode;   // weapon mode
  protected int detectRange;
  protected boolean hurt;    // actor has been attacked recently
  protected long lastHitTime;  // time it was last hit by an attack
  protected long lastRetargetTime;  // time it last got a target
  protected boolean retreating;
  public int progress;
  protected Tile miner;  // the harvester unloads into it
  protected boolean visible = true;  // whether a type 104 actor is drawn
  public int price;  // money it costs to build
  public boolean enabled = true;  // false while stopped with key 3

  /**
   * Constructor
   */
  public Actor(GameEngine engine, int type, int facing, int x, int y) {
    super(x, y, Board.tileWidth / 2, Board.tileHeight / 2);
    this.engine = engine;
    this.type = type;
    this.facing = facing;
    command = 51;  // default command
    setSelected(false);
    moving = false;
    pathRequested = false;
    path = new Vector();
    target = null; attacker = null; attacking = false;
    stuck = false;
    hurt = false; lastHitTime = 0;
    retreating = false;
  }

  /**
   * Check for movement or damage
   */
  public void update(long currentTime) {
    // check if a path was found by pathfinder
    if (pathRequested) {
      // Must poll the same queue that requestPath enqueued on, chosen by the same type test, or
      // the result is never collected.
      MoveRequest req =
        (type == 100)
          ? engine.visibility.takeCompleted(this)
          : engine.reachability.takeCompleted(this);
      if (req != null) {
        pathRequested = false;
        // Reset before the status check, so a found path with no nodes leaves pathIndex at -1 and
        // moving unchanged.
        pathIndex = -1;
        if (req.status == 0) {  // path found
          if (req.path.size() > 0) {
            path = req.path;
            moving = true;
            pathIndex = 0;
            advancePath();
          }
        } else {  // couldn't find a path
          moving = false;
          System.out.println("path not found!");
        }
      }
    }
    // check if object is blinking (being selected)
    if (blinkTimer > 0) {
      // Blinks at most once per 50 ms. blinkTimer starts at 11 in setSelected, so blinking takes
      // at least about 550 ms. Only type 100 loses its highlight when the count hits zero.
      if ((currentTime - lastTime) > 50) {
        if ((--blinkTimer == 0) && (type == 100))
          selected = false;
        lastTime = currentTime;
        dirty = true;
      }
    }
    // check if the hit indicator has expired
    if (hurt) {
      // The hit indicator lasts 1200 ms. The invalidated area starts 5 px higher to cover the
      // health bar drawn above the actor.
      if ((currentTime - lastHitTime) > 1200) {
        hurt = false;
        engine.map.invalidate(x, y - 5, width, height);
        dirty = true;
      }
    }
  }

  /**
   * Move one step in the current direction
   */
  protected void moveOneStep() {
    int dx = engine.map.dirX(facing);
    int dy = engine.map.dirY(facing);
    boolean moved = false;
    if (engine.map.tryMove(this, dx, dy, true)) {
      x += dx; y += dy;
      moved = true;
      // check for a change in direction
      if (pathIndex != -1) {
        int dir = engine.map.nextDirection(facing, x + halfWidth, y + halfHeight,
          waypointX, waypointY);
        dx = engine.map.dirX(dir); dy = engine.map.dirY(dir);
        if (engine.map.tryMove(this, dx, dy, true)) {
          facing = dir;
        }
      }
    } else if (stuck && (x != (x + dx)) &&
      engine.map.tryMove(this, dx, 0, true)) {  // move horizontally
      x += dx; moved = true;
      if (dx > 0) facing = 2;
      else if (dx < 0) facing = 6;
    } else if (stuck && (y != (y + dy)) &&
      engine.map.tryMove(this, 0, dy, true)) {  // move vertically
      y += dy; moved = true;
      if (dy > 0) facing = 4;
      else if (dy < 0) facing = 0;
    } else { // hit a wall -- queue pathfinding
      // The first block requests a path to the target cell. A second block while still waiting for
      // that path stops the actor.
      if (!stuck) {
        int cellX = targetX / Board.cellWidth;
        int cellY = targetY / Board.cellHeight;
        requestPath((x + halfWidth) / Board.cellWidth,
          (y + halfHeight) / Board.cellHeight, cellX, cellY);
      } else
        moving = false;
      return;
    }
    // repaint the area
    if (moved) {
      onScreen = engine.map.isVisible(this);
      if (selected)
        engine.map.invalidate(x - 1, y - 9, width + 2, height + 9);
      else
        engine.map.invalidate(x, y, width, height);
    }
    // check if destination position is reached
    if (!stuck && (pathIndex == -1))  // do checks for non-pathfinding movement
      facing = engine.map.nextDirection(facing, x + halfWidth, y + halfHeight,
        targetX, targetY);
    // A waypoint counts as reached when the actor centre is within one pixel of it on both axes.
    if ((pathIndex != -1) && (path.size() > pathIndex)) {  // along path
      if (Entity.inRange(waypointX - 1, waypointX + 1, x + halfWidth) &&
          Entity.inRange(waypointY - 1, waypointY + 1, y + halfHeight)) {
        advancePath();
      }
    } else if (moving) {  // always adjust direction on the way
     int dir = engine.map.nextDirection(facing, x + halfWidth, y + halfHeight,
       targetX, targetY);
     if (engine.map.tryMove(this, engine.map.dirX(dir), engine.map.dirY(dir), true)) {
        facing = dir;
     }
     // This branch also runs after advancePath consumed the last node, since clearPath set
     // pathIndex back to -1.
     if (reached(targetX, targetY)) {  // final destination reached on the path
       moving = false;
     }
    }
  }

  /**
   * Create a missile flying in the direction of the actor
   */
  protected void fireMissile() {
    // Missile type 0 for actor types 100/101, 1 for 102/103, -1 for any other type.
    Missile missile = null; int x = 0, y = 0, type = -1;
    switch (this.type) {
      case 100:
      case 101:
        type = 0; break;
      case 102:
      case 103:
        type = 1; break;
    }
    // Spawn on the bounding-box edge or corner the actor faces. Facing runs clockwise from 0 (up)
    // through 2 (right), 4 (down) and 6 (left). Any other facing spawns at 0,0.
    switch (facing) {
      case 0: x = this.x + halfWidth; y = this.y; break;
      case 1: x = this.x + width; y = this.y; break;
      case 2:
        x = this.x + width; y = this.y + halfHeight; break;
      case 3:
        x = this.x + width; y = this.y + height; break;
      case 4: x = this.x + halfWidth; y = this.y + height; break;
      case 5:
        x = this.x; y = this.y + height; break;
      case 6: x = this.x; y = this.y + halfHeight; break;
      case 7: x = this.x; y = this.y; break;
    }
    missile = new Missile(engine, this, type, x, y, facing);
    if (this.type == 100)
      engine.missiles.addElement(missile);
    else
      engine.bullets.addElement(missile);
  }

  /**
   * Start moving actor to a new position
   */
  public void moveTo(int pixelX, int pixelY) {
    // Arguments are pixel positions, not cells. A new order clears the stuck state from an earlier
    // request.
    stuck = false;
    if (findFreeSpot(pixelX, pixelY)) {
      int dir = engine.map.nextDirection(facing, x + halfWidth, y + halfHeight,
        targetX, targetY);
      // If nextDirection returns -1, nothing starts moving, although targetX/targetY were already
      // changed.
      if (dir != -1) {
        facing = dir;
        engine.map.invalidate(x, y - 5, width, height + 5);
        // Without pathfinding the actor walks straight and relies on the stuck fallbacks in
        // moveOneStep.
        if (Board.settings[0] == '1') {// pathfinding enabled
          int cellX = targetX / Board.cellWidth;
          int cellY = targetY / Board.cellHeight;
          requestPath((x + halfWidth) / Board.cellWidth,
            (y + halfHeight) / Board.cellHeight, cellX, cellY);
        } else {
          moving = true;
        }
      }
    }
  }

  /**
   * Adjust the target location to a free spot far enough from other actors
   */
  private boolean findFreeSpot(int pixelX, int pixelY) {
    // check whether the target position can be reached
    if (engine.map.isFree(pixelX, pixelY, true)) {
      targetX = pixelX; targetY = pixelY;
      return true;
    }
    // find a free spot near the destination tile
    int cellX = pixelX / Board.cellWidth;
    int cellY = pixelY / Board.cellHeight;
    int newCellX = -1, newCellY = -1;
    boolean found = false;
    for (int offs = 1; offs < 10; ++offs) {
      for (int i = -offs + 1; i < offs; ++i) {
        // up
        if (engine.map.isFree(((cellX + i) * Board.cellWidth) +
            Board.cellWidth / 2, ((cellY - offs) * Board.cellHeight) +
            Board.cellHeight / 2, true)) {
          newCellX = cellX + i; newCellY = cellY - offs;
        // down
        } else if (engine.map.isFree(((cellX + i) * Board.cellWidth) +
            Board.cellWidth / 2, ((cellY + offs) * Board.cellHeight) +
            Board.cellHeight / 2, true)) {
          newCellX = cellX + i; newCellY = cellY + offs;
        // left
        } else if (engine.map.isFree(((cellX - offs) * Board.cellWidth) +
            Board.cellWidth / 2, ((cellY + i) * Board.cellHeight) +
            Board.cellHeight / 2, true)) {
          newCellX = cellX - offs; newCellY = cellY + i;
        // right
        } else if (engine.map.isFree(((cellX + offs) * Board.cellWidth) +
            Board.cellWidth / 2, ((cellY + i) * Board.cellHeight) +
            Board.cellHeight / 2, true)) {
          newCellX = cellX + offs; newCellY = cellY + i;
        }
        if ((newCellX != -1) && (newCellY != -1)) {
          found = true; break;
        }
      }
      if ((newCellX != -1) && (newCellY != -1)) {
        found = true; break;
      }
    }
    if (found) {
      // Target becomes the centre of the chosen cell. If no cell is free, targetX/targetY keep
      // their old values and false is returned.
      targetX = newCellX * Board.cellWidth + Board.cellWidth / 2;
      targetY = newCellY * Board.cellHeight + Board.cellHeight / 2;
      return true;
    } else
      return false;
  }

  /**
   * Advance to the next point on the path, update current direction
   * and pixel position; returns false if there is no path
   */
  protected boolean advancePath() {
    if (pathIndex == -1) return false;
    // set destination pixel position on the next tile
    PathNode node =
      (PathNode)path.elementAt(pathIndex);
    waypointX = node.cellX * Board.cellWidth + (Board.cellWidth / 2);
    waypointY = node.cellY * Board.cellHeight + (Board.cellHeight / 2);
    // When the last node is used, the path is cleared and the final waypoint becomes the exact
    // target pixel rather than a cell centre.
    ++pathIndex;
    if (pathIndex == path.size()) {
      clearPath();
      waypointX = targetX; waypointY = targetY;
    }
    facing = engine.map.nextDirection(facing, x + halfWidth, y + halfHeight,
      waypointX, waypointY);
    return true;
  }

  /**
   * Find a path from the initial to the destination coordinate
   */
  private void requestPath(int startX, int startY, int destX, int destY) {
    // setup path start and destination from map coordinates
    PathNode destNode = new PathNode(null, null,
      0, destX, destY);
    PathNode startNode = new PathNode(null, destNode,
      0, startX, startY);
    clearPath();
    // Stays set until the next moveTo. It enables the axis fallbacks in moveOneStep and stops a
    // second request on the next block.
    stuck = true;    // destination might not be reachable
    pathRequested = true;
    // place path request on queue
    MoveRequest request = new MoveRequest(this, startNode, destNode);
    if (type == 100)
      engine.visibility.enqueueRequest(request);
    else
      engine.reachability.enqueueRequest(request);
  }

  /**
   * Hit object, checking for destruction
   */
  public boolean takeDamage(Missile missile) {
    // Only shooters of type 100, or hostile tiles with a type below 100, get their map area
    // invalidated. Returns false when the hit is lethal, and health is clamped to 0 rather than
    // going negative.
    attacker = missile.launcher;
    if ((attacker.type == 100) ||
       (attacker.type < 100) &&
        ((Tile)attacker).hostile)
      engine.map.invalidateAt(attacker.x, attacker.y, 1);
    if ((hp - missile.damage) <= 0) { // set hp to 0; kill the object
      hp = 0; alive = false;
      return false;
    } else {
      hp -= missile.damage; hurt = true;
      lastHitTime = System.currentTimeMillis();
      return true;
    }
  }

  /**
   * Render the object onto the canvas
   */
  public void paint(Graphics g) {
    // Type 104 is hidden unless visible is set. Redraw is consumed only when drawing actually
    // happens.
    if (!dirty || !onScreen ||
        ((type == 104) && !visible)) return;
    dirty = false;
    // clear background rectangle
    Board.clearRect(g, x - engine.map.offsetX, y - engine.map.offsetY,
      width, height);
    // draw object facing a direction
    g.drawImage(Board.sprites,
      x - engine.map.offsetX - (facing == -1 ? 0 : facing) * width,
      y - engine.map.offsetY - (type - 100) * height,
      Graphics.TOP | Graphics.LEFT);
    // draw border
    if (selected && ((type != 100) || (blinkTimer > 0))) {
      // While not blinking the colour is always bright. While blinking, odd counts are bright and
      // even counts dark. Type 100 gets a border only while blinking.
      if ((blinkTimer == 0) || (blinkTimer % 2 == 1))
        g.setColor((type == 100) ? 0xff8080 : 0xff00);
      else
        g.setColor((type == 100) ? 0x800000 : 0x6000);
      g.drawRect(x - engine.map.offsetX, y - engine.map.offsetY,
        width - 1, height - 1);
    }
    // draw health status bar
    if (hurt || selected) {
      // Clears a 3 px strip above the actor, or 7 px for type 104 so the progress bar above the
      // health bar is cleared too.
      Board.clearRect(g, x - engine.map.offsetX,
                      y - engine.map.offsetY - ((type == 104) ? 8 : 4),
                      width, ((type == 104) ? 7 : 3));
      Board.drawBar(g, x - engine.map.offsetX, y - engine.map.offsetY - 4,
        width - 1, 0xa0ffa0, maxHp, hp);
      if (selected && (type == 104)) {  // also display progress
        // The progress bar is scaled to a maximum of 50.
        Board.drawBar(g, x - engine.map.offsetX, y - engine.map.offsetY - 8,
          width, 0xa0a0ff, 50, progress);
      }
    }
  }

  /**
   * Highlight/unhighlight the tile
   */
  public void setSelected(boolean highlight) {
    selected = highlight;
    if (highlight) {
      blinkTimer = 11;
      lastTime = System.currentTimeMillis();
    } else if (engine != null)
      engine.map.invalidate(x, y - 5, width, height);
  }

  /**
   * Issue a movement command to the tile
   */
  public void issueCommand(int command, int dstX, int dstY) {
    // Command 54 removes the actor and ignores the destination.
    if (command == 54) {  // remove the actor
      alive = false;
      engine.removeObject(this);
    } else {
      this.command = command;
      // Deselecting through setSelected also repaints the old target. issueTargetCommand only
      // clears the flag.
      if (target != null) {
        target.setSelected(false);
        target = null;
      }
      attacking = false;
      retreating = false;
      clearPath();
      // move to destination (if specified)
      if ((dstX != -1) && (dstY != -1))
        moveTo(dstX, dstY);
      // command 53 switches to mode 1 without a target
      if (command == 53) {
        target = null;
        mode = 1;
      }
    }
  }

  /**
   * Issue a command aimed at another entity
   */
  public void issueTargetCommand(int command, Entity entity) {
    if (command == 54) {  // remove the actor
      alive = false;
      engine.removeObject(this);
      return;
    } else {
      this.command = command;
    }
    if (target != null) {
      target.selected = false; target = null;
    }
    retreating = false;
    attacking = false;
    clearPath();
    // move to destination
    moveTo(entity.x + entity.width / 2, entity.y + entity.height / 2);
    // command 52 targets and highlights the entity
    if (command == 52) {
      target = entity;
      entity.setSelected(true);
    }
    // command 53 targets the entity in mode 1
    if (command == 53) {
      target = entity;
      mode = 1;
    }
  }

  /**
   * Instruct the unit to move away from its target
   */
  public void retreat() {
    // Runs only while idle with a target. It moves along the axis of the larger centre-to-target
    // difference and never requests a path.
    if (!moving && (target != null)) {
      // calculate normal vector from current location
      int deltaX = x + halfWidth - target.x;
      int deltaY = y + halfHeight - target.y;
      moving = true;
      retreating = true;
      if (Math.abs(deltaX) > Math.abs(deltaY)) {
        targetX = x + deltaX; targetY = y;
      } else {
        targetX = x; targetY = y + deltaY;
      }
    }
  }

  /**
   * Remove the current path
   */
  protected void clearPath() {
    // Once cleared, update no longer polls, so a request that completes later is never taken.
    if (pathRequested) pathRequested = false;
    pathIndex = -1; path.removeAllElements();
  }

  /**
   * Whether key 3 stops and restarts the actor; the harvester keeps working
   */
  public boolean isToggleable() {
    return type != 104;
  }

  /**
   * Let go of the shot after a missile missed; the target stays, so its range is checked again
   * before the next shot and an order lasts until the target is destroyed or replaced
   */
  public void detach() {
    attacking = false;
  }

  /**
   * Get the current movement command of the tile
   */
  public int getCommand() {
    return command;
  }

  //
  // Serialization routines
  //

  public int save(ByteArrayOutputStream stream, int offset) {
    // Each 16-bit field is high byte then low byte, so values must be 0 to 65535. Single-byte
    // fields keep only the low 8 bits.
    stream.write(type);
    stream.write(x / 256); stream.write(x % 256);
    stream.write(y / 256); stream.write(y % 256);
    stream.write(targetX / 256); stream.write(targetX % 256);
    stream.write(targetY / 256); stream.write(targetY % 256);
    stream.write(selected ? 1 : 0);
    stream.write(maxHp / 256); stream.write(maxHp % 256);
    stream.write(hp / 256); stream.write(hp % 256);
    stream.write(facing); stream.write(command);
    stream.write(moving ? 1 : 0);
    stream.write(onScreen ? 1 : 0);
    stream.write(stuck ? 1 : 0);
    // write ordered lists of path coordinates, up to a limit of 255 points
    stream.write(path.size()); stream.write((pathIndex == -1) ? 255 : pathIndex);
    stream.write(waypointX / 256); stream.write(waypointX % 256);
    stream.write(waypointY / 256); stream.write(waypointY % 256);
    for (int i = 0; i < path.size(); ++i) {
      PathNode node =
        (PathNode)path.elementAt(i);
      stream.write(node.cellX); stream.write(node.cellY);
    }
    if (type == 104) {
      stream.write(progress / 256); stream.write(progress % 256);
      stream.write(mode);
    }
    // write target reference
    stream.write((target != null) ? 1 : 0);
    if (target != null) {
      stream.write(target.x / 256); stream.write(target.x % 256);
      stream.write(target.y / 256); stream.write(target.y % 256);
    }
    stream.write((miner != null) ? 1 : 0);
    if (miner != null) {
      stream.write(miner.x / 256); stream.write(miner.x % 256);
      stream.write(miner.y / 256); stream.write(miner.y % 256);
    }
    // Returns the offset it was given; the bytes written are not counted.
    return offset;
  }

  /**
   * Field order must match save exactly. Facing and command are read as signed bytes, so a
   * facing of -1 written as 255 comes back as -1.
   */
  public int readFull(byte[] buffer, int offset) {
    type = Board.toUnsigned(buffer[offset++]);
    x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    targetX = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    targetY = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    selected = (buffer[offset++] == 1);
    maxHp = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    hp = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    facing = buffer[offset++]; command = buffer[offset++];
    moving = (buffer[offset++] == 1);
    onScreen = (buffer[offset++] == 1);
    stuck = (buffer[offset++] == 1);
    // read list of path coordinates
    int size = Board.toUnsigned(buffer[offset++]);
    pathIndex = Board.toUnsigned(buffer[offset++]);
    pathIndex = (pathIndex == 255) ? -1 : pathIndex;
    waypointX = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    waypointY = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    for (int i = 0; i < size; ++i) {
      PathNode node = new PathNode();
      node.cellX = (byte)Board.toUnsigned(buffer[offset++]);
      node.cellY = (byte)Board.toUnsigned(buffer[offset++]);
      path.addElement(node);
    }
    if (type == 104) {
      progress = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
      mode = Board.toUnsigned(buffer[offset++]);
    }
    // read target reference
    if (buffer[offset++] == 1) {
      int x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
      int y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
      // Targets are found again by saved position, in lists that depend on type. If nothing is at
      // that spot, target becomes whatever findObjectAt returns.
      if (type == 104)
        target = engine.findObjectAt(engine.resourceFields, null, x, y);
      else if (type == 100)
        target = engine.findObjectAt(engine.towers, engine.units, x, y);
      else
        target = engine.findObjectAt(engine.bonuses, engine.hiddenUnits, x, y);
    }
    if (buffer[offset++] == 1) {
      int x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
      int y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
      miner = (Tile)engine.findObjectAt(engine.units, null, x, y);
    }
    return offset;
  }

  /**
   * Level-file record. Type is read signed, and positions are stored at a 30 px tile scale. With
   * tileWidth 20, a stored x of 45 becomes (45/15)*10 = 30.
   */
  public int readHeader(byte[] buffer, int offset) {
    offset += 4;  // skip label
    type = buffer[offset++];
    x = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    y = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    if (Board.tileWidth != 30) {
      x = (x / 15) * (Board.tileWidth / 2);
      y = (y / 15) * (Board.tileHeight / 2);
    }
    offset += 4; ++offset;
    maxHp = Board.toUnsigned(buffer[offset++]) * 256 + Board.toUnsigned(buffer[offset++]);
    hp = maxHp;
    offset += 4; ++offset;
    facing = Board.toUnsigned(buffer[offset++]);
    // Type 100 records carry 6 more bytes, which are skipped.
    if (type == 100) {
      offset += 4; ++offset; ++offset;
    }
    return offset;
  }

} // END Actor class
