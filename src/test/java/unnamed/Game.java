package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import strategywar.StrategyWarMIDlet;

/** Test helper: the game started once in the headless phone, and the engine's private parts */
public class Game {

  /**
   * Started once and shared by every test in the run, so state left by one test is seen by the
   * next.
   */
  static GameEngine engine;

  /** Start the MIDlet as the host does and wait for the start menu */
  static synchronized GameEngine start() throws Exception {
    if (engine == null) {
      // With the system class loader the MIDlet uses the same classes as the tests, so the casts
      // to GameEngine work.
      Headless.main(new String[] { "--usesystemclassloader", "strategywar.StrategyWarMIDlet" });
      StrategyWarMIDlet midlet = null;
      // Up to 200 polls of 50 ms, about 10 s, for the MIDlet to appear.
      for (int i = 0; (i < 200) && (midlet == null); i++) {
        midlet = (StrategyWarMIDlet)MIDletBridge.getCurrentMIDlet();
        Thread.sleep(50);
      }
      engine = (GameEngine)get(midlet, "engine");
      // State 5 is the start menu.
      waitFor("state", 5);
    }
    return engine;
  }

  /**
   * Searches the superclasses too, whereas set and call look only in the object's own class.
   */
  static Object get(Object o, String name) throws Exception {
    Class c = o.getClass();
    while (true) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
        if (c == null) throw e;
      }
    }
  }

  static void set(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  static Object call(Object o, String name, Class[] types, Object[] args) throws Exception {
    Method m = o.getClass().getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(o, args);
  }

  static void waitFor(String field, int value) throws Exception {
    // Gives up after about 10 s without failing; the test's own assertions catch a state never
    // reached.
    for (int i = 0; (i < 200) && !Integer.valueOf(value).equals(get(engine, field)); i++)
      Thread.sleep(50);
  }

  /** First entity of the type in the list */
  static Entity find(java.util.Vector list, int type) {
    // Returns null when no entity of the type is listed.
    for (int i = 0; i < list.size(); i++)
      if (((Entity)list.elementAt(i)).type == type)
        return (Entity)list.elementAt(i);
    return null;
  }

  /** The level's harvester sent to the field beside the base, with a miner at 90,90 to unload into */
  static Chaser harvesting(GameEngine engine) {
    Chaser harvester = (Chaser)find(engine.towers, 104);
    Tile miner = new Tile(engine, 1, 90, 90);
    engine.units.addElement(miner);
    // false marks the miner's cells taken.
    engine.map.setObjectDirty(miner, false);
    harvester.issueTargetCommand(53, engine.findObjectAt(engine.resourceFields, null, 165, 75));
    return harvester;
  }

  /** Press a key in the phone and wait until the canvas has handed it on */
  static void hostKey(int code) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    // The canvas hands keys on from its own thread; the wait gives it time to do so.
    Thread.sleep(500);
  }

  /** Press and release a key as the canvas hands it to the engine */
  static void key(int code) {
    // Goes straight to the engine, skipping the canvas and its thread.
    engine.onKeyPressed(code);
    engine.onKeyReleased(code);
  }

  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT = -6;

  /** From wherever the game is, back to the start menu */
  static GameEngine mainMenu() throws Exception {
    start();
    if (!((Boolean)get(engine, "menuOpen")).booleanValue()) {
      // In state 5 with the menu closed, the phone's 5 key opens it. Otherwise, forcing state 2
      // and pressing the soft key brings up the pause menu.
      if (((Integer)get(engine, "state")).intValue() == 5) {
        hostKey(Canvas.KEY_NUM5);
      } else {
        set(engine, "state", Integer.valueOf(2));
        key(SOFT);
      }
    }
    Menu menu = engine.menu;
    // Only the pause menu offers label 8, and choosing it returns to the start menu.
    if (menu.findOption(menu.labels[8]) != null) {  // pause menu: main menu first
      while (!menu.options[menu.selectedIndex].text.equals(menu.labels[8])) key(DOWN);
      key(FIRE);
    }
    while (menu.selectedIndex != 0) key(UP);
    // The selection ends on option 0 of the start menu, which newGame then fires.
    return engine;
  }

  /** A new game on level 1, stopped so that the test alone moves it */
  static GameEngine newGame() throws Exception {
    mainMenu();
    key(FIRE);
    waitFor("state", 2);
    // Suspended so that only the test moves the game; each test has to drive its own ticks.
    engine.suspend();
    Thread.sleep(50);
    return engine;
  }
}
