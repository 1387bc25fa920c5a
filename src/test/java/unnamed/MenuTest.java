/*
 * These tests send key events and a tap through the Game helper to the start menu and its Help
 * dialog, then check the highlight, checkboxes and engine flags. The first two tests take their
 * engine from Game.mainMenu. The third builds a Dialog directly and inspects its wrapped lines and
 * its scroll offset.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

  /** The start menu as the engine drives it by keys: highlight, checkboxes, Help dialog */
  @Test
  public void menuFollowsTheKeys() throws Exception {
    GameEngine engine = Game.mainMenu();
    Menu menu = engine.menu;
    Game.key(Game.DOWN);
    // One DOWN from the top moves the highlight to the option whose text is labels[1].
    assertEquals(menu.labels[1], menu.options[menu.selectedIndex].text);
    Game.key(Game.LEFT);
    // LEFT clears this entry's checkbox and the engine's musicOn flag together, and RIGHT sets
    // both again.
    assertFalse(menu.options[menu.selectedIndex].checked);
    assertFalse(((Boolean)Game.get(engine, "musicOn")).booleanValue());
    Game.key(Game.RIGHT);
    assertTrue(((Boolean)Game.get(engine, "musicOn")).booleanValue());
    // Steps down until the labels[7] entry is highlighted, so this loop never ends if no option
    // carries that label.
    while (!menu.options[menu.selectedIndex].text.equals(menu.labels[7]))
      Game.key(Game.DOWN);
    // The first FIRE opens a dialog and the second FIRE closes it.
    Game.key(Game.FIRE);
    assertNotNull(Game.get(engine, "dialog"));
    Game.key(Game.FIRE);
    assertNull(Game.get(engine, "dialog"));
    // One UP from the labels[7] entry must land on the labels[3] entry, so those two options sit
    // next to each other in the options array.
    Game.key(Game.UP);
    assertEquals(menu.labels[3], menu.options[menu.selectedIndex].text);
  }

  /** A tap on the start menu, before any level has a map, leaves the keys working */
  @Test
  public void keysAnswerAfterATapOnTheStartMenu() throws Exception {
    GameEngine engine = Game.mainMenu();
    TileMap map = engine.map;
    engine.map = null;  // as right after the splash
    try {
      MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(20, 60);
      Game.hostKey(Game.DOWN);
      assertEquals(1, engine.menu.selectedIndex);
    } finally {
      // Putting the map back in finally keeps later tests from seeing a null map if an assertion
      // fails.
      engine.map = map;
    }
  }

  @Test
  public void dialogWrapsAndScrolls() throws Exception {
    GameEngine engine = Game.start();
    // Each '|' ends a line and "||" leaves an empty one. The last segment is wider than the 60 px
    // box, so it must wrap into several lines, each fitting Menu.font.
    Dialog dialog = new Dialog(engine, "t", "one|two||three four five six seven eight nine ten eleven",
      0, 0, 60, 40, -1, 0xffffff, 1);
    Vector lines = (Vector)Game.get(dialog, "lines");
    assertEquals("one", lines.elementAt(0));
    assertEquals("two", lines.elementAt(1));
    assertEquals("", lines.elementAt(2));
    assertTrue(lines.size() > 4);
    for (int i = 0; i < lines.size(); i++)
      assertTrue(Menu.font.stringWidth((String)lines.elementAt(i)) <= 60);
    // Scrolling up at the top stays at 0. A thousand scrolls down reach the bottom, and one more
    // scroll down must not move past it.
    dialog.scrollUp();
    assertEquals(0, ((Integer)Game.get(dialog, "scroll")).intValue());
    for (int i = 0; i < 1000; i++)
      dialog.scrollDown();
    int bottom = ((Integer)Game.get(dialog, "scroll")).intValue();
    assertTrue(bottom > 0);
    dialog.scrollDown();
    assertEquals(bottom, ((Integer)Game.get(dialog, "scroll")).intValue());
  }
}
