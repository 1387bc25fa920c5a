package unnamed;

/**
 * Type 100 actor that attacks nearby units or towers and wanders when it has no target.
 */
public class Bonus extends Actor {

  public Bonus(GameEngine engine, int facing, int x, int y) {
    super(engine, 100, facing, x, y);
    moveInterval = 70;
    maxHp = 100; hp = maxHp;
    detectRange = 3 * width;
    sightRange = 50;
  }

  /**
   * Constructor with no engine and a sightRange of 0. setSelected skips invalidation while engine
   * is null.
   */
  public Bonus() {
    super(null, 100, 0, 0, 0);
    moveInterval = 70;
    maxHp = 100; hp = maxHp;
    detectRange = 3 * width;
  }

  /**
   * Commander logic
   */
  public void update(long currentTime) {
    super.update(currentTime);
    // All logic below runs at most once per moveInterval (70 ms).
    if ((currentTime - lastUpdate) < moveInterval)
      return;
    lastUpdate = currentTime;
    if (moving)
      moveOneStep();
    if (target == null) {
      // Units are preferred; towers are searched only when no unit is in range.
      target = engine.map.findTarget(this, engine.units, detectRange);
      if (target == null)
        target = engine.map.findTarget(this, engine.towers, detectRange);
      // if a target is found, prepare to attack it
      if (target != null) {
        moving = false; attacking = true;
        clearPath();
      } else if (!pathRequested && !moving) {
        // find a random location on the map to visit
        attacking = false;
        int cellX, cellY;
        // Repeats until lookupTile accepts the cell. If no candidate cell is ever accepted, this
        // loop does not end.
        do {
          cellX = x / Board.cellWidth + Board.randomInt(10);
          cellY = y / Board.cellHeight + Board.randomInt(10);
        } while (engine.map.lookupTile(cellX, cellY, true, false) == -1);
        moveTo(cellX * Board.cellWidth + Board.cellWidth / 2,
          cellY * Board.cellHeight + Board.cellHeight / 2);
      }
    }
    if (target != null) {
      if (!target.alive) {
        attacking = false; target = null;
        setSelected(false);
      } else {  // check if it is in range
        // Distances are per axis between centres. Attack range is detectRange (3 widths). Approach
        // stops inside half of it and restarts when either axis exceeds it.
        int deltaX = Math.abs(x + width / 2 - (target.x + target.width / 2));
        int deltaY = Math.abs(y + height / 2 - (target.y + target.height / 2));
        facing = engine.map.nextDirection(facing, x + width / 2, y + height / 2,
          target.x + target.width / 2, target.y + target.height / 2);
        if ((deltaX < detectRange) &&
            (deltaY < detectRange))
          attacking = true;
        if (moving) {
          if ((deltaX < detectRange / 2) &&
              (deltaY < detectRange / 2)) {
            moving = false;
            clearPath();
          }
        } else if (!pathRequested && ((deltaX > detectRange) ||
            (deltaY > detectRange))) {
          attacking = false;
          moveTo(target.x, target.y);
        }
        if (attacking) {
          // Fires at most once every 2000 ms, using lastRetargetTime as the fire timer.
          if ((currentTime - lastRetargetTime) > 2000) {
            lastRetargetTime = currentTime;
            fireMissile();
          }
        }
      }
    }
  }

} // END Bonus class
