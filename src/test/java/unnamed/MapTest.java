/*
 * Checks the map of a new level-1 game: what the level loads, fog and view visibility, free cells
 * and placement, the eight directions, and scrolling by tap or by scrollTo.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {

  /** New game loads level 1 of map_1 with each unit in its list */
  @Test
  public void levelLoadsWithItsUnits() throws Exception {
    GameEngine engine = Game.newGame();
    assertEquals(2000, engine.money);
    assertEquals(2, ((Integer)Game.get(engine, "levelCount")).intValue());
    assertEquals("First contact", Game.get(engine, "mapTitle"));
    Entity agent = Game.find(engine.units, 0);
    assertEquals(60, agent.x);
    assertEquals(60, ((Integer)Game.get(engine, "cursorX")).intValue());
    assertEquals(2, engine.resourceFields.size());
    assertNotNull(Game.find(engine.towers, 104));
    assertNotNull(Game.find(engine.towers, 101));
    assertTrue(((Tile)Game.find(engine.hiddenUnits, 4)).hostile);
    assertNotNull(Game.find(engine.hiddenUnits, 2));
    assertNotNull(Game.find(engine.hiddenUnits, 7));
    assertNull(Game.find(engine.units, 4));
  }

  @Test
  public void fogOpensWithinTheRadius() throws Exception {
    TileMap map = Game.newGame().map;
    Tile t = (Tile)Entity.create(1);
    t.x = 300; t.y = 300;  // tile 10,10
    // isVisible needs the spot both revealed and inside the view, hence revealArea and scrollTo
    // together.
    assertFalse(map.isVisible(t));
    map.revealArea(300, 300, 1);
    map.scrollTo(300, 300);
    assertTrue(map.isVisible(t));
    // Radius 1 opens the diagonal neighbour at 330,330 but not 360, two cells along x.
    t.x = 330; t.y = 330;
    assertTrue(map.isVisible(t));
    t.x = 360;
    assertFalse(map.isVisible(t));
  }

  @Test
  public void freeCellsAndPlacing() throws Exception {
    GameEngine engine = Game.newGame();
    TileMap map = engine.map;
    assertFalse(map.isFree(100, 215, true));   // rock
    // The third argument makes units block: the agent fills 65,65 only when it is true.
    assertFalse(map.isFree(65, 65, true));     // the agent
    assertTrue(map.isFree(65, 65, false));
    assertFalse(map.isFree(-1, 65, false));
    Tile wall = (Tile)Entity.create(6);
    wall.x = 120; wall.y = 210;
    map.revealArea(120, 210, 1);
    map.scrollTo(120, 210);
    assertFalse(map.canPlace(wall));           // rock
    wall.y = 180;
    assertTrue(map.canPlace(wall));
    // With false the wall's cell is marked taken; with true it is freed again.
    map.setObjectDirty(wall, false);
    Tile other = (Tile)Entity.create(6);
    other.x = 120; other.y = 180;
    assertFalse(map.canPlace(other));          // taken
    map.setObjectDirty(wall, true);
    assertTrue(map.canPlace(other));
  }

  @Test
  public void directions() throws Exception {
    TileMap map = Game.newGame().map;
    // Direction 0 is up (negative y) and the numbers run clockwise to 7, up-left; dirX and dirY
    // give each unit step.
    int[][] to = { { 0, -5 }, { 5, -5 }, { 5, 0 }, { 5, 5 }, { 0, 5 }, { -5, 5 }, { -5, 0 }, { -5, -5 } };
    for (int dir = 0; dir < 8; dir++) {
      assertEquals(dir, map.nextDirection(0, 10, 10, 10 + to[dir][0], 10 + to[dir][1]));
      assertEquals(Integer.signum(to[dir][0]), map.dirX(dir));
      assertEquals(Integer.signum(to[dir][1]), map.dirY(dir));
    }
    // Start and goal the same gives -1.
    assertEquals(-1, map.nextDirection(3, 10, 10, 10, 10));
  }

  /** A tap near the right edge scrolls the view, and a unit that comes into it is drawn */
  @Test
  public void tapScrollBringsUnitsOnScreen() throws Exception {
    GameEngine engine = Game.newGame();
    TileMap map = engine.map;
    // The wall sits just past the right edge of the view, revealed but unseen until the tap 5 px
    // inside the edge scrolls it in.
    Tile wall = new Tile(engine, 6, map.offsetX + map.viewWidth, map.offsetY + 30);
    engine.units.addElement(wall);
    map.revealArea(wall.x, wall.y, 1);
    assertFalse(map.isVisible(wall));
    engine.onPointerMoved(map.viewWidth - 5, 30);
    assertTrue(map.isVisible(wall));
    assertTrue(wall.onScreen);
  }

  @Test
  public void scrollingStopsAtTheEdges() throws Exception {
    TileMap map = Game.newGame().map;
    map.scrollTo(0, 0);
    assertEquals(0, map.offsetX);
    assertEquals(0, map.offsetY);
    map.scrollTo(300, 200);
    // scrollTo centres the view on the point, so 300 gives 300 - viewWidth / 2; far values clamp
    // to mapWidth - viewWidth and low ones to 0.
    assertEquals(300 - map.viewWidth / 2, map.offsetX);
    assertEquals(200 - map.viewHeight / 2, map.offsetY);
    map.scrollTo(10000, 10000);
    assertEquals(map.mapWidth - map.viewWidth, map.offsetX);
    assertEquals(map.mapHeight - map.viewHeight, map.offsetY);
  }
}
