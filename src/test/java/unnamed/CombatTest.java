/*
 * Checks missiles, damage and level end: fly adds a missile to a list and alternates its update
 * with the engine's private resolveCollisions, and enemy plants hostile tiles in hiddenUnits.
 * Since every newGame hands back the same engine, the @After step clears the pending state and
 * next-level flag a win or loss leaves behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class CombatTest {

  private GameEngine engine;

  /** Fly the missile through the engine's collision check until it is gone */
  private void fly(Missile m, Vector list) throws Exception {
    list.addElement(m);
    long t = System.currentTimeMillis();
    // 20 ms per step, at most 100 steps; stops once the missile leaves the list or dies.
    for (int i = 0; (i < 100) && list.contains(m) && m.alive; i++) {
      m.update(t += 20);
      Game.call(engine, "resolveCollisions", new Class[0], new Object[0]);
    }
  }

  private Tile enemy(int type, int x, int y) {
    Tile t = new Tile(engine, type, x, y);
    t.hostile = true;
    engine.hiddenUnits.addElement(t);
    return t;
  }

  @After
  public void noPendingState() throws Exception {
    Game.set(engine, "pendingTime", Long.valueOf(0));
    Game.set(engine, "pendingState", Integer.valueOf(-1));
    Game.set(engine, "hasNextLevel", Boolean.FALSE);
  }

  @Test
  public void missileHitsTheFirstOnItsLine() throws Exception {
    engine = Game.newGame();
    Actor soldier = (Actor)Game.find(engine.towers, 101);
    // The missile starts at y 307, inside the 300-314 band of first and second but above beside at
    // 315, so only first loses 10 of its 50.
    Tile first = enemy(6, 330, 300), second = enemy(6, 360, 300), beside = enemy(6, 330, 315);
    fly(new Missile(engine, soldier, 0, 300, 307, 2), engine.bullets);
    assertEquals(40, first.hp);
    assertEquals(50, second.hp);
    assertEquals(50, beside.hp);
    assertTrue(engine.bullets.isEmpty());
  }

  /** An Attack order outlasts a shot that hits something else: the soldier fires at its target again */
  @Test
  public void attackOrderSurvivesAMiss() throws Exception {
    engine = Game.newGame();
    Chaser soldier = (Chaser)Game.find(engine.towers, 101);
    Tile wall = enemy(6, soldier.x + 20, soldier.y), other = enemy(6, 330, 300);
    soldier.issueTargetCommand(52, wall);
    fly(new Missile(engine, soldier, 0, 300, 307, 2), engine.bullets);
    assertEquals(40, other.hp);
    // Five seconds on, the soldier fires at its ordered target again, so the one bullet in the
    // list is its own.
    soldier.update(System.currentTimeMillis() + 5000);
    assertEquals(1, engine.bullets.size());
    assertSame(soldier, ((Missile)engine.bullets.firstElement()).launcher);
  }

  /** A turret turns the short way to a commander above it, wrapping from 7 to 0, and fires at it */
  @Test
  public void turretTurnsToItsTarget() throws Exception {
    engine = Game.newGame();
    Tile turret = new Tile(engine, 7, 300, 300);
    turret.heading = 6;
    // From 6 the short way to 0 runs through 7; five updates 2600 ms apart leave it facing 0 and
    // firing at the commander 50 px above.
    Game.set(turret, "desiredHeading", Integer.valueOf(0));
    engine.bonuses.addElement(new Bonus(engine, 0, 300, 250));
    long t = System.currentTimeMillis();
    for (int i = 0; i < 5; i++)
      turret.update(t += 2600);
    assertEquals(0, turret.heading);
    Missile m = (Missile)engine.bullets.lastElement();
    int y = m.y;
    m.update(t);
    assertTrue(m.y < y);
  }

  /** A commander whose target walks out of range on one axis stops firing and follows it */
  @Test
  public void commanderFollowsATargetOutOfRange() throws Exception {
    engine = Game.newGame();
    Actor soldier = (Actor)Game.find(engine.towers, 101);
    Bonus commander = new Bonus(engine, 0, soldier.x + 30, soldier.y);
    long t = System.currentTimeMillis();
    commander.update(t += 100);
    assertSame(soldier, commander.target);
    assertTrue(commander.attacking);
    // Moving the soldier 60 px left leaves it 90 px from the commander, along x only.
    soldier.x -= 60;
    commander.update(t += 100);
    assertFalse(commander.attacking);
    // Either flag passes, as the new path may still be waiting to be planned.
    assertTrue(commander.moving || commander.pathRequested);
  }

  @Test
  public void damageAndDeathAtZero() throws Exception {
    engine = Game.newGame();
    Actor soldier = (Actor)Game.find(engine.towers, 101);
    Tile turret = (Tile)Game.find(engine.hiddenUnits, 7);
    Missile m = new Missile(engine, turret, 1, 0, 0, 0);
    assertTrue(soldier.takeDamage(m));
    assertEquals(40, soldier.hp);
    soldier.hp = 20;
    // takeDamage returns false once a hit brings hp to 0, and clears alive; the int form does the
    // same for the turret.
    assertFalse(soldier.takeDamage(m));
    assertEquals(0, soldier.hp);
    assertFalse(soldier.alive);
    assertFalse(turret.takeDamage(80));
    assertFalse(turret.alive);
  }

  @Test
  public void levelWonByTheBossAndLostWithTheAgent() throws Exception {
    engine = Game.newGame();
    Actor soldier = (Actor)Game.find(engine.towers, 101);
    Tile boss = (Tile)Game.find(engine.hiddenUnits, 4);
    boss.hp = 10;
    // Losing the boss sets hasNextLevel and shows texts[18]; hostile shots below travel in
    // engine.missiles, and losing the agent sets pendingState 4.
    fly(new Missile(engine, soldier, 0, boss.x - 10, boss.y + 10, 2), engine.bullets);
    assertFalse(engine.hiddenUnits.contains(boss));
    assertTrue(((Boolean)Game.get(engine, "hasNextLevel")).booleanValue());
    assertEquals(engine.texts[18], Game.get(engine, "message"));

    Tile agent = (Tile)Game.find(engine.units, 0);
    agent.hp = 10;
    fly(new Missile(engine, Game.find(engine.hiddenUnits, 7), 1, agent.x - 10, agent.y + 10, 2),
      engine.missiles);
    assertFalse(engine.units.contains(agent));
    assertEquals(4, ((Integer)Game.get(engine, "pendingState")).intValue());
  }
}
