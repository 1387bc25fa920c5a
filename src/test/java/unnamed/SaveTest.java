/*
 * These tests check that saveGame followed by loadGame restores a level. describe turns every
 * entity list and a few engine fields into one string, and the test compares that string before
 * and after. menuOpen is held true around loadGame so the game thread changes nothing while the
 * state is read, and the engine is suspended before asserting.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class SaveTest {

  /**
   * Entities are sorted by their text, so the result does not depend on their order inside a list.
   */
  private static String describe(GameEngine engine) throws Exception {
    Vector all = new Vector();
    Vector[] lists = { engine.units, engine.hiddenUnits, engine.resourceFields, engine.towers, engine.bonuses };
    for (int l = 0; l < lists.length; l++) {
      for (int i = 0; i < lists[l].size(); i++) {
        Entity e = (Entity)lists[l].elementAt(i);
        // The leading list index makes an entity that comes back in a different list show up as a
        // difference.
        String s = l + ":" + e.type + "," + e.x + "," + e.y + "," + e.hp + "," + e.maxHp + "," + e.selected;
        if (e instanceof Tile) {
          Tile t = (Tile)e;
          s += "," + t.hostile + "," + t.heading + "," + t.built + "," + t.working + "," +
            Game.get(t, "workTicks") + "," + Game.get(t, "workLimit") + "," + (t.held != null);
        } else {
          // Every entity that is not a Tile is cast to Actor here.
          Actor a = (Actor)e;
          s += "," + Game.get(a, "facing") + "," + a.getCommand() + "," + a.moving + "," + a.progress +
            "," + Game.get(a, "targetX") + "," + Game.get(a, "targetY") +
            "," + Game.get(a, "waypointX") + "," + Game.get(a, "waypointY");
        }
        // This is an insertion sort: j stops at the first entry not smaller than s. For example,
        // with ["0:1", "2:5"] and s = "1:3", j becomes 1.
        int j = 0;
        while ((j < all.size()) && (((String)all.elementAt(j)).compareTo(s) < 0)) j++;
        all.insertElementAt(s, j);
      }
    }
    String[] fields = { "world", "level", "cursorX", "cursorY", "scrollX", "scrollY" };
    for (int i = 0; i < fields.length; i++)
      all.addElement(fields[i] + "=" + Game.get(engine, fields[i]));
    all.addElement("money=" + engine.money + " view=" + engine.map.offsetX + "," + engine.map.offsetY);
    // selected must already hold an entity when this runs.
    all.addElement("selected=" + ((Entity)Game.get(engine, "selected")).type);
    return all.toString();
  }

  /** A level with each kind of entity comes back from the record store as it was saved */
  @Test
  public void saveAndLoadKeepTheLevel() throws Exception {
    GameEngine engine = Game.newGame();
    Tile agent = (Tile)Game.find(engine.units, 0);
    // Build type 2 is placed at (95,65) and type 0 at (95,95). Updating one second ahead lets the
    // agent move the build along.
    agent.selectBuild(2, 0, 0);
    agent.onTouch(2, 95, 65);
    agent.selectBuild(0, 0, 0);
    agent.onTouch(0, 95, 95);
    agent.update(System.currentTimeMillis() + 1000);
    Chaser soldier = (Chaser)Game.find(engine.towers, 101);
    soldier.issueCommand(50, 400, 30);  // a path whose waypoints pass 255 px
    long t = System.currentTimeMillis();
    // Each round runs six reachability steps and advances the soldier 40 ms. The loop stops once
    // waypointX reaches 256, or after 3000 rounds.
    for (int i = 0; (i < 3000) && (((Integer)Game.get(soldier, "waypointX")).intValue() < 256); i++) {
      engine.reachability.process(6);
      soldier.update(t += 40);
    }
    engine.bonuses.addElement(new Bonus(engine, 2, 400, 300));
    Game.set(engine, "cursorX", Integer.valueOf(100));
    Game.set(engine, "cursorY", Integer.valueOf(140));
    engine.map.scrollTo(100, 140);
    agent.setSelected(true);
    Game.set(engine, "selected", agent);
    String before = describe(engine);
    Game.call(engine, "saveGame", new Class[0], new Object[0]);
    // Money and the view are changed so that loadGame has to restore them.
    engine.money = 0;
    engine.map.scrollTo(0, 0);
    Game.set(engine, "menuOpen", Boolean.TRUE);  // keeps the game thread from moving anything
    Game.call(engine, "loadGame", new Class[0], new Object[0]);
    String after = describe(engine);
    Game.set(engine, "menuOpen", Boolean.FALSE);
    engine.suspend();
    assertEquals(before, after);
    assertTrue(engine.map.isVisible(agent));
    // After loading, the cell at (95,95) is occupied again.
    assertFalse(engine.map.isFree(95, 95, true));
  }

  /** A harvester saved while it unloads finds its miner again, pays out its load and goes back */
  @Test
  public void harvesterUnloadingGoesOnAfterLoad() throws Exception {
    GameEngine engine = Game.newGame();
    Chaser harvester = Game.harvesting(engine);
    long t = System.currentTimeMillis();
    // Runs in 20 ms steps until money first reaches 2010, partway through the unload.
    for (int i = 0; (i < 5000) && (engine.money < 2010); i++) {
      engine.reachability.process(6);
      harvester.update(t += 20);
    }
    Game.call(engine, "saveGame", new Class[0], new Object[0]);
    Game.set(engine, "menuOpen", Boolean.TRUE);
    Game.call(engine, "loadGame", new Class[0], new Object[0]);
    Game.set(engine, "menuOpen", Boolean.FALSE);
    engine.suspend();
    Chaser loaded = (Chaser)Game.find(engine.towers, 104);
    // Advances the loaded harvester 100 ms at a time while it stays in mode 4, for at most 100
    // steps.
    for (int i = 0; (i < 100) && (loaded.mode == 4); i++)
      loaded.update(t += 100);
    assertEquals(2050, engine.money);
    assertEquals(1, loaded.mode);
    // The payout must total 2050, the harvester returns to mode 1, and the miner at (90,90) stops
    // working.
    assertFalse(((Tile)engine.findObjectAt(engine.units, null, 90, 90)).working);
  }
}
