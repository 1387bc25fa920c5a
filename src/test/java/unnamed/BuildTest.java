/*
 * Drives building through an agent and a zombie in a fresh level-1 game: selectBuild picks the
 * item, onTouch places or cancels it, and engine.money records each charge and refund. Later tests
 * time a zombie's build, answer a Destroy question after its target is gone, refuse rock and short
 * money, and check the headings updateConnections gives linked walls.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class BuildTest {

  /** Each build is paid at its cost and a cancel gives it all back */
  @Test
  public void buildingPaysAndRefundsExactly() throws Exception {
    GameEngine engine = Game.newGame();
    Tile agent = (Tile)Game.find(engine.units, 0);
    engine.hud.select(agent);
    agent.selectBuild(2, 0, 0);
    agent.onTouch(2, 95, 65);  // wall, done at once
    assertEquals(1950, engine.money);
    assertTrue(((Tile)engine.findObjectAt(engine.units, null, 95, 65)).built);
    agent.selectBuild(0, 0, 0);
    agent.onTouch(0, 95, 95);  // miner, takes time
    // 1950 - 400 = 1550; the cancel below returns the 400 and takes the unfinished miner out of
    // the units.
    assertEquals(1550, engine.money);
    assertTrue(agent.working);
    Tile miner = (Tile)engine.findObjectAt(engine.units, null, 95, 95);
    assertFalse(miner.built);
    agent.onTouch(10, 95, 95);  // cancel
    assertEquals(1950, engine.money);
    assertFalse(engine.units.contains(miner));
    assertFalse(agent.working);

    // A zombie builds its soldier in place, so its touches pass no position; 1950 - 70 = 1880, and
    // the cancel gives the 70 back.
    Tile zombie = new Tile(engine, 2, 300, 60);
    engine.units.addElement(zombie);
    zombie.selectBuild(6, 0, 0);
    zombie.onTouch(7, 0, 0);  // a soldier
    assertEquals(1880, engine.money);
    assertTrue(zombie.working);
    zombie.onTouch(10, 0, 0);
    assertEquals(1950, engine.money);
    assertFalse(zombie.working);
  }

  /** A zombie's soldier takes its hit points in build time and comes out with them */
  @Test
  public void builtSoldierTakesItsTime() throws Exception {
    GameEngine engine = Game.newGame();
    Tile zombie = new Tile(engine, 2, 300, 60);
    zombie.selectBuild(7, 0, 0);
    zombie.onTouch(7, 0, 0);
    Actor soldier = (Actor)zombie.held;
    long t = System.currentTimeMillis();
    int ticks = 0;
    // Each update moves time on 101 ms; the cap of 1000 makes a build that never ends fail the
    // 72-tick check instead of hanging.
    for (; zombie.working && (ticks < 1000); ticks++)
      zombie.update(t += 101);
    assertEquals(72, ticks);
    assertTrue(engine.towers.contains(soldier));
    assertEquals(70, soldier.maxHp);
    assertTrue(soldier.hp >= soldier.maxHp);
  }

  /** A yes to Destroy after the selection is gone only closes the question */
  @Test
  public void confirmationWithTheSelectionGone() throws Exception {
    GameEngine engine = Game.newGame();
    Tile wall = new Tile(engine, 6, 95, 65);
    engine.units.addElement(wall);
    Game.set(engine, "selected", wall);
    Game.set(engine, "pendingCommand", Integer.valueOf(4));
    engine.showMessage(engine.texts[19], true);
    // The wall is removed after the question is shown, so the answer finds no selection left to
    // destroy.
    engine.removeObject(wall);
    Game.set(engine, "state", Integer.valueOf(2));
    Game.key(22);
    engine.suspend();
    assertFalse(((Boolean)Game.get(engine, "messageVisible")).booleanValue());
  }

  @Test
  public void noBuildingOnRockOrWithoutMoney() throws Exception {
    GameEngine engine = Game.newGame();
    Tile agent = (Tile)Game.find(engine.units, 0);
    // The rock spot is revealed and brought into view first; the touch then charges nothing and
    // leaves the agent idle.
    engine.map.revealArea(90, 210, 2);
    engine.map.scrollTo(90, 210);
    agent.selectBuild(1, 0, 0);
    agent.onTouch(1, 95, 215);
    assertEquals(2000, engine.money);
    assertFalse(agent.working);
    // With 600 left, the spot at 95,185 is refused too and texts[15] is shown instead of a charge.
    engine.money = 600;
    agent.onTouch(1, 95, 185);
    assertEquals(600, engine.money);
    assertFalse(agent.working);
    assertEquals(engine.texts[15], Game.get(engine, "message"));
  }

  private static Tile wall(Vector list, int x, int y) throws Exception {
    // Game.start returns the same shared engine that newGame has just reset.
    Tile t = new Tile(Game.start(), 6, x, y);
    list.addElement(t);
    return t;
  }

  @Test
  public void wallShapes() throws Exception {
    GameEngine engine = Game.newGame();
    Vector v = new Vector();
    // Walls 30 px apart link: row ends get 6 and 7, column ends 8 and 9, the middles 0 and 1, and
    // the corner with walls right of it and below it gets 2.
    Tile[] row = { wall(v, 300, 300), wall(v, 330, 300), wall(v, 360, 300) };
    Tile[] column = { wall(v, 450, 300), wall(v, 450, 330), wall(v, 450, 360) };
    Tile corner = wall(v, 300, 390);
    wall(v, 330, 390);
    wall(v, 300, 420);
    engine.updateConnections(v);
    assertEquals(6, row[0].heading);
    assertEquals(0, row[1].heading);
    assertEquals(7, row[2].heading);
    assertEquals(8, column[0].heading);
    assertEquals(1, column[1].heading);
    assertEquals(9, column[2].heading);
    assertEquals(2, corner.heading);
  }
}
