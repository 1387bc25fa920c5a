package unnamed;

import java.util.Vector;

/** A path search asked of a MovePlanner for an actor */
public class MoveRequest {

  public Object target;  // the actor that asked
  public PathNode from, to;
  public Vector path;    // PathNodes, start first
  /**
   * Starts at 0. path stays null until the planner fills it.
   */
  public int status;     // 0 found, 1 not found

  public MoveRequest(Object target, PathNode from, PathNode to) {
    this.target = target; this.from = from; this.to = to;
    status = 0;
  }

} // END MoveRequest class
