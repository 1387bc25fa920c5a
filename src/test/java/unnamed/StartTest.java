/*
 * Starts the game, expects the load progress counter at 12, then presses key 5 and checks that the
 * start menu opened.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

  @Test
  public void startsAndReachesTheStartMenu() throws Exception {
    GameEngine engine = Game.start();
    assertEquals(12, Board.progress);
    Game.hostKey(javax.microedition.lcdui.Canvas.KEY_NUM5);
    assertTrue(((Boolean)Game.get(engine, "menuOpen")).booleanValue());
    assertEquals(engine.menu.labels[0], engine.menu.options[0].text);
  }
}
