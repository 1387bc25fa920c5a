/*
 * Checks an entity's pixel box on two 15 x 15 walls: a at 10,20 covers 10-24 by 20-34, so points
 * or boxes at 25 or 35 fall outside, and boxes that only touch neither overlap nor collide.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EntityTest {

  private Tile a, b;  // walls, 15 x 15

  @Before
  public void setUp() throws Exception {
    Game.start();
    a = (Tile)Entity.create(6);
    a.x = 10; a.y = 20;
    b = (Tile)Entity.create(6);
  }

  @Test
  public void createsByType() {
    assertEquals(6, a.type);
    assertTrue(Entity.create(100) instanceof Bonus);
    Entity e = Entity.create(103);
    assertTrue(e instanceof Chaser);
    assertEquals(103, e.type);
  }

  @Test
  public void edgesOfContainsOverlapsAndCollides() {
    assertTrue(a.contains(10, 20));
    assertTrue(a.contains(24, 34));
    assertFalse(a.contains(25, 34));
    assertFalse(a.contains(24, 35));
    assertTrue(a.overlaps(24, 34, 5, 5));
    assertFalse(a.overlaps(25, 20, 5, 5));
    assertFalse(a.overlaps(5, 20, 5, 5));
    b.x = 25; b.y = 20;
    assertFalse(a.collidesWith(b));
    b.x = 24;
    assertTrue(a.collidesWith(b));
  }

  @Test
  public void reachedWithinOnePixelOfTheCentre() {
    // The centre is 17,27; one pixel off passes, two off in either axis fails.
    assertTrue(a.reached(17, 27));
    assertTrue(a.reached(18, 26));
    assertFalse(a.reached(19, 27));
    assertFalse(a.reached(17, 29));
  }
}
