package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ActorTest {

  /**
   * Runs one A* request in slices of 6 until takeCompleted hands it back for its owner. After
   * 10000 slices it returns null, so a search that never ends fails the test instead of hanging.
   */
  private static MoveRequest plan(TileMap map, int sx, int sy, int gx, int gy) {
    MovePlanner planner = new MovePlanner(map);
    PathNode goal = new PathNode(null, null, 0, gx, gy);
    Object who = new Object();
    // The start node gets the goal as its second argument; the goal node itself has no parent and
    // no goal.
    planner.enqueueRequest(new MoveRequest(who, new PathNode(null, goal, 0, sx, sy), goal));
    MoveRequest done = null;
    for (int i = 0; (i < 10000) && (done == null); i++) {
      planner.process(6);
      done = planner.takeCompleted(who);
    }
    return done;
  }

  /** A* goes round the rock below the base the shortest way, and gives up on a walled-in goal */
  @Test
  public void pathsRoundWalls() throws Exception {
    TileMap map = Game.newGame().map;
    MoveRequest r = plan(map, 9, 12, 9, 17);
    assertEquals(0, r.status);
    PathNode first = (PathNode)r.path.firstElement(), last = (PathNode)r.path.lastElement();
    assertEquals(9, first.cellX);
    assertEquals(12, first.cellY);
    assertEquals(9, last.cellX);
    assertEquals(17, last.cellY);
    // Five straight steps down would cost 50, so 118 shows the path goes round the rock.
    assertEquals(118, last.cost);  // 10 a straight step, 14 a diagonal one
    for (int i = 0; i < r.path.size(); i++) {
      PathNode n = (PathNode)r.path.elementAt(i);
      // Every cell on the path must be one that lookupTile accepts, never -1.
      assertTrue(map.lookupTile(n.cellX, n.cellY, true, true) != -1);
    }
    // Puts a wall on each of the eight cells around 3,20, at cell times 15 pixels. setObjectDirty
    // with false marks them taken, so the goal has no way in.
    for (int y = 19; y <= 21; y++)
      for (int x = 2; x <= 4; x++)
        if ((x != 3) || (y != 20))
          map.setObjectDirty(new Tile(map.engine, 6, x * 15, y * 15), false);
    // Status 1 is the give-up result, against 0 for a found path.
    assertEquals(1, plan(map, 9, 12, 3, 20).status);
  }

  /** A search asked anew for the same actor while the old one runs starts from clean lists */
  @Test
  public void newRequestDropsTheOldSearch() throws Exception {
    TileMap map = Game.newGame().map;
    MovePlanner planner = new MovePlanner(map);
    Object who = new Object();
    PathNode goal = new PathNode(null, null, 0, 9, 17);
    planner.enqueueRequest(new MoveRequest(who, new PathNode(null, goal, 0, 9, 12), goal));
    // Two slices leave the first search half done when the second request for the same owner
    // arrives.
    planner.process(6);
    planner.process(6);
    goal = new PathNode(null, null, 0, 15, 8);
    planner.enqueueRequest(new MoveRequest(who, new PathNode(null, goal, 0, 3, 8), goal));
    MoveRequest r = null;
    for (int i = 0; (i < 10000) && (r == null); i++) {
      planner.process(6);
      r = planner.takeCompleted(who);
    }
    PathNode first = (PathNode)r.path.firstElement(), last = (PathNode)r.path.lastElement();
    assertEquals(3, first.cellX);
    assertEquals(8, first.cellY);
    // 120 is twelve straight steps of 10 from x 3 to x 15, the least possible, so nothing left
    // over from the first search bent the path.
    assertEquals(120, last.cost);
  }

  /** An idle actor told to retreat walks away from its target along the farther axis */
  @Test
  public void retreatLeadsAwayFromTheTarget() throws Exception {
    GameEngine engine = Game.newGame();
    Chaser soldier = (Chaser)Game.find(engine.towers, 101);
    soldier.target = new Tile(engine, 6, soldier.x - 60, soldier.y);
    soldier.retreat();
    assertTrue(((Integer)Game.get(soldier, "targetX")).intValue() > soldier.x);
    // The first retreat left the soldier moving; clear that so the second call finds it idle
    // again.
    soldier.moving = false;
    soldier.target = new Tile(engine, 6, soldier.x, soldier.y - 60);
    soldier.retreat();
    assertTrue(((Integer)Game.get(soldier, "targetY")).intValue() > soldier.y);
  }

  /** The harvester fills at the field, unloads into the miner and the money rises by its load */
  @Test
  public void harvestTripPaysItsLoad() throws Exception {
    GameEngine engine = Game.newGame();
    Chaser harvester = Game.harvesting(engine);
    Tile field = (Tile)harvester.target, miner = (Tile)engine.findObjectAt(engine.units, null, 90, 90);
    int fieldHp = field.hp;
    long t = System.currentTimeMillis();
    boolean hidden = false;
    for (int i = 0; (i < 5000) && (engine.money == 2000 || harvester.mode != 1); i++) {
      // The engine is suspended, so the test has to run the path planner itself or the harvester
      // never gets its route.
      engine.reachability.process(6);
      harvester.update(t += 20);
      // The harvester must be hidden at some tick and visible again at the end.
      hidden |= !harvester.visible;
    }
    assertTrue(hidden);
    assertTrue(harvester.visible);
    // One trip pays 50: money goes from 2000 to 2050 and the field loses the same 50 hit points.
    assertEquals(2050, engine.money);
    assertEquals(fieldHp - 50, field.hp);
    assertFalse(miner.working);
  }
}
