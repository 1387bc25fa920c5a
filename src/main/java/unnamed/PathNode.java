package unnamed;

import java.util.Vector;

/**
 * Cell of a path search. The cost orders the A* open list: the way so far plus the straight
 * (eight-direction) estimate to the goal, 10 for a straight step and 14 for a diagonal one.
 */
public class PathNode {

  public PathNode parent;
  /**
   * As bytes, cell coordinates above 127 wrap negative.
   */
  public byte cellX, cellY;
  public int cost;

  public PathNode() {
  }

  public PathNode(PathNode parent, PathNode goal, int cost, int cellX, int cellY) {
    this.parent = parent;
    this.cellX = (byte)cellX; this.cellY = (byte)cellY;
    this.cost = cost + estimate(goal);
  }

  /** Estimated way left to the goal */
  private int estimate(PathNode goal) {
    if (goal == null) return 0;
    int dx = Math.abs(cellX - goal.cellX), dy = Math.abs(cellY - goal.cellY);
    // Octile estimate: dx 3, dy 1 gives 34, two straight steps and one diagonal.
    return 10 * Math.max(dx, dy) + 4 * Math.min(dx, dy);
  }

  public boolean isGoal(PathNode goal) {
    return (cellX == goal.cellX) && (cellY == goal.cellY);
  }

  /**
   * Add the passable neighbours to out. A diagonal step needs both cells beside it free, so that
   * a unit does not cut a corner.
   */
  public void expand(TileMap map, Vector out, PathNode goal) {
    // cost holds the estimate too, so it is taken off to get the way so far.
    int way = cost - estimate(goal);
    for (int dir = 0; dir < 8; dir++) {
      int dx = map.dirX(dir), dy = map.dirY(dir);
      // Units count as blocking, as well as rock and the map edge.
      if ((map.lookupTile(cellX + dx, cellY + dy, true, true) == -1) ||
          (map.lookupTile(cellX + dx, cellY, true, true) == -1) ||
          (map.lookupTile(cellX, cellY + dy, true, true) == -1))
        continue;
      out.addElement(new PathNode(this, goal, way + (((dx != 0) && (dy != 0)) ? 14 : 10),
        cellX + dx, cellY + dy));
    }
  }

} // END PathNode class
