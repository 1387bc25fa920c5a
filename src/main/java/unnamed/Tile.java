/*
 * Tile is a game entity whose behaviour is chosen by a numeric type code: it can be a producer, a
 * wall or a turret. configure sets size, health, price and offered commands from that code.
 * onTouch turns player commands into a held entity that is charged, placed and then finished by a
 * timed job in update. Under that job, setState(true, true) starts the count, update counts ticks
 * until workLimit, and then the held entity is completed. Type 7 tiles also pick targets in update
 * and fire through shoot. save and readFull write and read the same byte layout; readHeader reads
 * a different one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile extends Entity {
	private Image image;
	/**
	 * Entity being previewed or produced; selectBuild replaces it, and it is cleared when a job
	 * ends or is cancelled.
	 */
	public Entity held;
	/**
	 * Set only through setState; while working (or while not yet built), getTasks offers nothing
	 * but the cancel command 10.
	 */
	public boolean working;
	public boolean idle;
	/**
	 * Number of job ticks needed, copied from the held entity's maxHp, so sturdier entities take
	 * longer to make.
	 */
	private int workLimit;
	private int workTicks;
	/**
	 * Milliseconds that must pass between two job ticks.
	 */
	private int workInterval;
	/**
	 * Time of the last job tick; the hostile type-2 spawn in update also waits on it.
	 */
	private long lastWorkTime;
	
	/**
	 * Also the sprite frame index in paint; for type 6 it picks the line pattern in drawIcon, and
	 * for turrets it is a direction in 0..7.
	 */
	public int heading;
	
	public boolean hostile;
	
	/**
	 * False from placement until the job finishes; paint then shows the construction frame.
	 */
	public boolean built;
	/**
	 * Charged when the tile is placed and refunded when it is cancelled.
	 */
	public int cost;
	/**
	 * Command codes returned by getTasks; types 4 and 5 never assign it, so it stays null for
	 * them.
	 */
	private int[] tasks;
	
	/**
	 * Set by a non-lethal takeDamage; it keeps the health bar visible until update clears it 2000
	 * ms later.
	 */
	private boolean hit;
	private long hitTime;
	
	// for turrets
	public Entity target;
	/**
	 * True only while update has confirmed that the target is alive and in range; shoot fires only
	 * then.
	 */
	private boolean hasTarget;
	
	/**
	 * Direction the turret is turning toward; shoot moves heading one step toward it per call.
	 */
	private int desiredHeading;
	protected long lastShootTime;
	
	/**
	 * type must be assigned before configure, which switches on it.
	 */
	public Tile(GameEngine engine, int id, int x, int y) {
		super(x, y, 0, 0);
		super.engine = engine;
		type = id;
		
		configure();
		hostile = false;
		workTicks = 0;
	}
	
	/**
	 * Leaves engine null, so the caller must assign engine before calling any method that reaches
	 * engine.map, engine.hud or the engine's lists.
	 */
	public Tile(int id) {
		super(0, 0, 0, 0);
		super.engine = null;
		type = id;
		
		configure();
		hostile = false;
		workTicks = 0;
	}

	/**
	 * Resets the shared state, then loads image, size, maxHp, cost and tasks for the type. A type
	 * code not listed keeps its previous size, maxHp and tasks, and hp is then reset to that
	 * maxHp.
	 */
	private void configure() {
		setSelected(false);
		built = true;
		hasTarget = false;
		heading = 0;
		desiredHeading = 4;
		working = false;
		idle = false;
		workInterval = 100;

		switch (type) {
		case 0: // build unit
			image = Board.unitImage;
			// Types 0, 1, 2, 4 and 5 use their own type code as the starting sprite frame.
			heading = type;
			width = Board.tileWidth;
			height = Board.tileWidth;
			maxHp = 150;
			cost = 1000;
			tasks = new int[5];
			tasks[0] = 0;
			tasks[1] = 1;
			tasks[2] = 3;
			tasks[3] = 2;
			tasks[4] = 4;
			break;
		case 1: // miner
			image = Board.unitImage;
			heading = type;
			width = Board.tileWidth;
			height = Board.tileWidth;
			maxHp = 100;
			cost = 400;
			tasks = new int[1];
			tasks[0] = 4;
			break;
		case 2: // zombie
			image = Board.unitImage;
			heading = type;
			width = Board.tileWidth;
			height = Board.tileWidth;
			maxHp = 100;
			cost = 700;
			tasks = new int[5];
			tasks[0] = 6;
			tasks[1] = 7;
			tasks[2] = 8;
			tasks[3] = 9;
			tasks[4] = 4;
			break;
		case 4: // big boss
			image = Board.unitImage;
			heading = type;
			width = Board.tileWidth;
			height = Board.tileWidth;
			maxHp = 150;
			break;
			
		case 5: // stealth spy
			image = Board.unitImage;
			heading = type;
			width = Board.tileWidth;
			height = Board.tileWidth;
			maxHp = 150;
			break;
			
		case 6: // wall
			image = Board.wallImage;
			// Walls and towers are half a tile; with tileWidth 30 they are 15 by 15 pixels.
			width = Board.tileWidth / 2;
			height = Board.tileWidth / 2;
			maxHp = 50;
			cost = 50;
			tasks = new int[1];
			tasks[0] = 4;
			break;
		case 7: // tower
			image = Board.towerImage;
			width = Board.tileWidth / 2;
			height = Board.tileWidth / 2;
			maxHp = 80;
			cost = 250;
			tasks = new int[2];
			tasks[0] = 5;
			tasks[1] = 4;
			break;
		}
		
		// Computed after the switch so the halves match the chosen size.
		halfWidth = width / 2;
		halfHeight = height / 2;
		hp = maxHp;
		
		hit = false;
		hitTime = 0;
	}

	/**
	 * Returns false when the hit is lethal. hp is clamped at 0 rather than going negative; for
	 * example, hp 30 and amount 30 gives 30 - 30 <= 0, so the tile dies.
	 */
	public boolean takeDamage(int amount) {
		if (hp - amount <= 0) {
			hp = 0;
			alive = false;
			// remove from map
			if (type != 5) {
				engine.map.setObjectDirty(this, true);
			}
			return false;
		}
		// A hit that survives records the hit time, so update can hide the health bar after 2000
		// ms.
		hp -= amount;
		hit = true;
		hitTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Passing idle true restarts the tick count, so each new job counts from zero.
	 */
	public void setState(boolean newWorkStatus, boolean newIdleStatus) {
		working = newWorkStatus;
		idle = newIdleStatus;
		if (newIdleStatus) {
			workTicks = 0;
		}
		
		switch (type) {
		case 1: // miner
			// Type 1 is repainted, because paint draws it differently while working.
			engine.map.invalidate(x, y, width, height);
			break;
		case 2: // zombie
			// Type 2 shifts its sprite frame by one on every call, not only when the flag actually
			// changes.
			if (working) {
				heading++;
			} else {
				heading--;
			}
			break;
		}
	}

	/**
	 * Check that the harvester has reached the miner, within range pixels of its edge, and that no
	 * other actor is inside.
	 */
	public boolean tryReserve(Actor actor, int range) {
		if (target != null && target != actor) {
			return false;
		}
		// dx and dy are the gaps between the two boxes' edges, and they go negative when the boxes
		// overlap. Example: tile x 0 with halfWidth 15 and actor x 40 with halfWidth 5 have
		// centres 15 and 45, so dx = 30 - 15 - 5 = 10, which passes with range 10.
		int dx = Math.abs(x + halfWidth - (actor.x + actor.halfWidth)) - halfWidth - actor.halfWidth;
		int dy = Math.abs(y + halfHeight - (actor.y + actor.halfHeight)) - halfHeight - actor.halfHeight;
		return dx <= range && dy <= range;
	}

	/**
	 * Fills held with a fresh preview for a select code. Codes 0 to 3 map to tile types 1, 2, 6
	 * and 7, and codes 6 to 9 map to actors 104, 101, 102 and 103 at the origin. Any other code
	 * leaves held null.
	 */
	public void selectBuild(int select, int x, int y) {
		// Does nothing during a job, so the entity being produced is never replaced.
		if (working) {
			return;
		}
		
		// Snaps down to the tile grid; with tileWidth 30, x = 47 becomes 30.
		int tileX = x / Board.tileWidth * Board.tileWidth;
		int tileY = y / Board.tileHeight * Board.tileHeight;
		if (held != null) {
			// Erases the old preview before dropping it.
			engine.map.invalidate(held.x, held.y, held.width, held.height);
			held = null;
		}
		switch(select) {
		case 0: // miner
			held = new Tile(engine, 1, tileX, tileY);
			break;
		case 1: // zombie
			held = new Tile(engine, 2, tileX, tileY);
			break;
		case 2: // wall
			held = new Tile(engine, 6, tileX, tileY);
			break;
		case 3: // tower
			held = new Tile(engine, 7, tileX, tileY);
			break;
			
		case 6:
			held = new Chaser(engine, 104, 0, 0, 0);
			break;
		case 7:
			held = new Chaser(engine, 101, 0, 0, 0);
			break;
		case 8:
			held = new Chaser(engine, 102, 0, 0, 0);
			break;
		case 9:
			held = new Chaser(engine, 103, 0, 0, 0);
			break;
		}
		
	}

	/**
	 * Command 10 cancels and command 4 removes this tile. Command 5 on a type 7 tile selects the
	 * target under the touch and then continues. Every other command places or produces the held
	 * entity.
	 */
	public void onTouch(int command, int x, int y) {
		Entity e;
		if (command == 10) { 
			// An unbuilt tile is being cancelled by its builder; the refund is made, and the
			// builder found by findAgent is released with an empty hand.
			if (!built) { // cancel build
				alive = false;
				engine.removeObject(this);
				// refund
				engine.money += cost;
				
				Tile agent = engine.findAgent();
				if (agent != null) {
					agent.held = null;
					agent.setState(false, false);
				}
			} else { // cancel other
				switch (type) {
				case 0: // unit
				case 2: // zombie
					if (held != null) {
						// refund cost
						held.alive = false;
						engine.removeObject(held);
						// Codes below 100 are Tiles, which carry cost, and the rest are Actors,
						// which carry price; the refund is read from the matching field.
						if (held.type < 100) {
							engine.money += ((Tile) held).cost;
						} else {
							engine.money += ((Actor) held).price;
						}

						held = null;
						setState(false, false);
						
						// Reselects this tile and loads a new preview from the HUD's current
						// option.
						engine.hud.select(this);
						selectBuild(engine.hud.getSelectedOption(), x, y);
					}
					break;
				case 1: // miner
					// Releases the actor held inside: it is made visible, its mode is set back to
					// 0, and this tile stops working.
					if (target != null) {
						((Actor) target).visible = true;
						((Actor) target).mode = 0; 
						target = null;
						setState(false, false);
						
						engine.hud.select(this);
					}
					break;
				}
			}
			return;
		} else if (command == 4) {
			alive = false;
			engine.removeObject(this);
			return;
		} else if (type == 7) {
			if (command == 5) {
				e = engine.findObjectAt(engine.bonuses, engine.hiddenUnits, x, y);
				if (e != null) {
					e.setSelected(true);
					target = e;					
				}
			}
		}

		// Nothing to place, or a job is already running.
		if (held == null || working) {
			return;
		} else if (held.type < 100) { // building a tile
			// move building into location
			int tileX = x / Board.tileWidth * Board.tileWidth;
			int tileY = y / Board.tileHeight * Board.tileHeight;
			held.x = tileX;
			held.y = tileY;
			
			// check with map
			if (!engine.map.canPlace(held)) {
				return;
			}
			
			// check money
			if (((Tile) held).cost > engine.money) {
				// Too little money shows message 15, and nothing is charged.
				engine.showMessage(engine.texts[15], false);
				return;
			}
			
			// debit money
			engine.money -= ((Tile) held).cost;
	
			// Walls finish at once below, so they need no job length.
			if (held.type != 6) {
				workLimit = held.maxHp;
			}
	
			((Tile) held).built = false;
	
			// add to list
			engine.units.addElement(held);

			// need to add this as an obstacle
			engine.map.setObjectDirty(held, false);
			// The radius is held.width / tileWidth * 2: a full-tile entity gives 2, while a
			// half-tile one gives 0 through integer division.
			engine.map.revealArea(held.x, held.y, held.width / Board.tileWidth * 2);
			
			// set map dirty
			engine.map.invalidate(held.x, held.y, held.width, held.height);
			
			// Walls skip the job: connections are recomputed, the wall is marked built, and a new
			// preview is loaded right away so the player can keep placing.
			if (held.type == 6) {
				engine.updateConnections(engine.units);
				((Tile) held).built = true;
				held = null;
				selectBuild(command, this.x, this.y);
			} else {
				// Starts the job; update then completes held after workLimit ticks.
				setState(true, true);
				engine.hud.select(this);
			}
		} else { // building an actor
			// Replaces held with a fresh actor chosen by the command code; codes with no actor
			// leave held null.
			selectBuild(command, 0, 0);
			if (held == null) {
				return;
			}
			if (((Actor) held).price > engine.money) {
				engine.showMessage(engine.texts[15], false);
				return;
			}
			
			// debit money
			engine.money -= ((Actor) held).price;
			// With maxHp 100, the job runs 102 ticks of more than 100 ms each, so a little over 10
			// seconds.
			workLimit = held.maxHp;

			// Actors appear on a free tile next to this one rather than where the player touched.
			int[] pos = findFreeTile();
			held.x = pos[0];
			held.y = pos[1];

			setState(true, true);
			engine.hud.select(this);
			
		}
	}

	/**
	 * Searches square rings of radius 1 to 9 around this tile's centre cell. Each ring checks the
	 * top, bottom, left and right edges, leaving out the corners, and probes cell centres with
	 * isFree. A cell inside a tower is dropped and the search goes on. If no cell is found, it
	 * returns (-tileWidth, -tileHeight).
	 */
	private int[] findFreeTile() {
		int[] result = new int[2];
		// Example: x 60 and halfWidth 15 give centerX = 75 / 30 = 2 with tileWidth 30, so ring 1
		// tests column 2 in the rows above and below first.
		int centerX = (x + halfWidth) / Board.tileWidth;
		int centerY = (y + halfHeight) / Board.tileHeight;
		int freeX = -1;
		int freeY = -1;
		for (int i = 1; i < 10; i++) {
			for (int j = -i + 1; j < i; j++) {
				if (engine.map.isFree((centerX + j) * Board.tileWidth + Board.tileWidth / 2, (centerY - i) * Board.tileHeight + Board.tileHeight / 2, true)) {
					freeX = centerX + j;
					freeY = centerY - i;
				} else if (engine.map.isFree((centerX + j) * Board.tileWidth + Board.tileWidth / 2, (centerY + i) * Board.tileHeight + Board.tileHeight / 2, true)) {
					freeX = centerX + j;
					freeY = centerY + i;
				} else if (engine.map.isFree((centerX - i) * Board.tileWidth + Board.tileWidth / 2, (centerY + j) * Board.tileHeight + Board.tileHeight / 2, true)) {
					freeX = centerX - i;
					freeY = centerY + j;
				} else if (engine.map.isFree((centerX + i) * Board.tileWidth + Board.tileWidth / 2, (centerY + j) * Board.tileHeight + Board.tileHeight / 2, true)) {
					freeX = centerX + i;
					freeY = centerY + j;
				}

				// make sure we're not on a tower
				for (int k = engine.towers.size() - 1; k >=0; k--) {
					if (((Actor) engine.towers.elementAt(k)).contains(freeX * Board.tileWidth, freeY * Board.tileHeight)) {
						freeX = -1;
						freeY = -1;
						break;
					}
				}
				if (freeX != -1 && freeY != -1) {
					break;
				}
			}
			if (freeX != -1 && freeY != -1) {
				break;
			}
		}
		result[0] = freeX * Board.tileWidth;
		result[1] = freeY * Board.tileHeight;
		return result;
	}

	public int[] getTasks() {
		if(working || !built) {
			// Only the cancel command is offered while a job runs or the tile is unbuilt.
			return new int[] { 10 };
		} else {
			return tasks;
		}
	}

	public void update(long time) {
		// The selection flash counts down one step every 50 ms or more; 11 steps last about 0.55
		// s. A hostile tile is deselected when the count reaches 0.
		if (blinkTimer > 0) {
			if (time - lastTime > 50) {
				blinkTimer--;
				if (blinkTimer == 0 && hostile) {
					selected = false;
				}
				lastTime = time;
				dirty = true;
			}
		}

		if (working && idle) {
			if (time - lastWorkTime > workInterval) {
				lastWorkTime = time;
					
				// The post-increment compares the old count. With workLimit 100, the job ends on
				// the 102nd interval, each interval lasting more than workInterval ms.
				if (workTicks++ > workLimit) {
					// The job state is cleared before held is finished, so the selectBuild calls
					// below are not blocked by working.
					setState(false, false);
					
					if (held != null) {
						if (held.type < 100) {
							((Tile) held).built = true;
							// The area redrawn starts 5 pixels higher so it also covers the health
							// bar, which is drawn from y - 4.
							engine.map.invalidate(held.x, held.y - 5, held.width, held.height + 5);
							if (held.selected) {
								engine.hud.select(held);
								((Tile) held).selectBuild(engine.hud.getSelectedOption(), 0, 0);
							}
						} else {
							// A finished actor joins bonuses when its producer is hostile, and
							// towers otherwise.
							if (hostile) {
								engine.bonuses.addElement(held);
							} else {
								engine.towers.addElement(held);
								engine.map.revealArea(held.x, held.y, held.width / Board.tileWidth * 2);
							}
						}
						held = null;
						// A selected player tile loads its next preview at once.
						if (!hostile && selected) {
							engine.hud.select(this);
							selectBuild(engine.hud.getSelectedOption(), 0, 0);
						}
					}
				}
				if (held != null) {
					// While the job runs, the held entity's hp mirrors the progress, so its health
					// bar fills up to workLimit.
					held.hp = workTicks;
				}
			}
		}
		// A hostile type-2 tile spawns a Bonus while fewer than 10 exist. During a job
		// lastWorkTime is refreshed every interval, so the 45000 ms gap can only pass after 45 s
		// with no job tick.
		if (hostile && type == 2 && engine.bonuses.size() < 10 && time - lastWorkTime > 45000) { // zombie
			int[] pos;
			held = new Bonus(engine, 0, 0, 0);
			pos = findFreeTile();
			held.x = pos[0];
			held.y = pos[1];
			workLimit = held.maxHp;
			setState(true, true);
		}
		
		if (built) {
			if (type == 7) { // turret
				if (target == null) {
					if (!hostile) {
						// Only entities within 5 * width are searched: 75 pixels for a 15-pixel
						// tower. Own turrets search bonuses, and hostile ones search towers.
						target = engine.map.findTarget(this, engine.bonuses, 5 * width);
					} else {
						target = engine.map.findTarget(this, engine.towers, 5 * width);
					}
				} else {
					if (!target.alive) {
						// look for new target
						target = null;
						hasTarget = false;
						// Returning here also skips firing and the hit-flag reset for this cycle.
						return; // try next cycle
					} else {
						// see if it's in range
						int dx = Math.abs(x + halfWidth - (target.x + target.width / 2)) - (halfWidth) - target.width / 2;
						int dy = Math.abs(y + halfHeight - (target.y + target.height / 2)) - (halfHeight) - target.height / 2;
						// The target is dropped only when it is beyond range on both axes at once.
						if (dx > 5 * width && dy > 5 * width) {
							hasTarget = false;
							target.setSelected(false);
							target = null;
							// look for another target
							return; // try next cycle
						} else {
							hasTarget = true;
						}
					}
				}
				
				// Runs every 2500 ms even without a target; shoot still turns the turret then, but
				// fires only when hasTarget is set.
				if (time - lastShootTime > 2500) {
					lastShootTime = time;
					shoot(1);
				}
			}
		}
		if (hit) {
			// Hides the health bar 2000 ms after the last non-lethal hit.
			if (time - hitTime > 2000) {
				hit = false;
				engine.map.invalidate(x, y - 5, width, height);
				dirty = true;
			}
		}
	}

	public void paint(Graphics g) {
		// Repaints only when marked dirty and on screen; the flag is cleared first.
		if (dirty && onScreen) {
			dirty = false;
			Board.clearRect(g, x - engine.map.offsetX, y - engine.map.offsetY, width, height);
			int frame = 0;
			int offset = 0;
			Image img = image;
			switch (type) {
			case 7: // tower
				// this seems strange, but we have to seek on the y axis
				offset = built ? 5 * Board.tileWidth : 0;
				//$FALL-THROUGH$
			case 6: // wall
				if (!built) {
					img = Board.buildImage;
					frame = 11;
				} else {
					frame = heading;
				}
				break;
			default:
				frame = built ? heading : 6; 
			}
			// The sheet holds frames side by side; shifting the draw left by frame * width puts
			// the chosen frame at x. A built tower also shifts up by offset to reach its row.
			g.drawImage(img, x - engine.map.offsetX - frame * width, y - engine.map.offsetY - offset, Graphics.TOP | Graphics.LEFT);

			if (built) {
				drawIcon(g);
			}
			if (working) {
				switch (type) {
				case 1: // miner			
					Board.clearRect(g, x - engine.map.offsetX, y - engine.map.offsetY, Board.tileWidth, Board.tileHeight);
					// A working type 1 tile is cleared and drawn from towerImage, three tile
					// heights up that sheet.
					g.drawImage(Board.towerImage, x - engine.map.offsetX, y - engine.map.offsetY - 3 * Board.tileHeight, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
			// The outline is drawn only while selected, and for a hostile tile only while the
			// flash is running. Odd counts use the bright colour, and type 4 uses red shades
			// instead of green.
			if ((selected || !built) && selected) {
				if (!hostile || blinkTimer > 0) {
					if (blinkTimer == 0 || blinkTimer % 2 == 1) {
						g.setColor(type == 4 ? 0xff8080 : 0x00ff00);
					} else {
						g.setColor(type == 4 ? 0x800000 : 0x006000);
					}
					
					g.drawRect(x - engine.map.offsetX, y - engine.map.offsetY, width - 1, height - 1);
				}
			}
			if (hit || selected) { // draw healthbar
				// The bar sits 4 pixels above the tile, 3 pixels high, and is filled in proportion
				// to hp out of maxHp.
				Board.clearRect(g, x - engine.map.offsetX, y - engine.map.offsetY - 4, width, 3);
				Board.drawBar(g, x - engine.map.offsetX, y - engine.map.offsetY - 4, width - 1, 0xa0ffa0, maxHp, hp);
			}
		}
	}

	private void drawIcon(Graphics g) {
		// Type 5 gets no icon. Red marks a hostile tile and green an owned one.
		if (type != 5) {
			if (hostile) {
				g.setColor(0xff0000);
			} else {
				g.setColor(0x00ff00);
			}
			if (type == 6) { // wall
				// heading picks the wall's line pattern. The fixed offsets such as 7 are the
				// middle of a 15-pixel wall, the half-tile size when tileWidth is 30.
				switch (heading) {
				case 0:
					g.drawLine(x - engine.map.offsetX, y - engine.map.offsetY + 4, x - engine.map.offsetX + width - 1, y - engine.map.offsetY + 4);
					break;
				case 1:
					g.drawLine(x - engine.map.offsetX + 7, y - engine.map.offsetY, x - engine.map.offsetX + 7, y - engine.map.offsetY + height - 1);
					break;
				case 2:
					g.drawLine(x - engine.map.offsetX + 7, y - engine.map.offsetY + 10, x - engine.map.offsetX + 7, y - engine.map.offsetY + height - 1);
					g.drawLine(x - engine.map.offsetX + 7, y - engine.map.offsetY + 10, x - engine.map.offsetX + 13, y - engine.map.offsetY + 4);
					g.drawLine(x - engine.map.offsetX + 8, y - engine.map.offsetY + 10, x - engine.map.offsetX + 14, y - engine.map.offsetY + 4);
					break;
				case 3:
					g.drawLine(x - engine.map.offsetX + 7, y - engine.map.offsetY + 10, x - engine.map.offsetX + 7, y - engine.map.offsetY + height - 1);
					g.drawLine(x - engine.map.offsetX, y - engine.map.offsetY + 4, x - engine.map.offsetX + 6, y - engine.map.offsetY + 10);
					g.drawLine(x - engine.map.offsetX + 1, y - engine.map.offsetY + 4, x - engine.map.offsetX + 6, y - engine.map.offsetY + 9);
					break;
				case 4:
					g.drawLine(x - engine.map.offsetX + 11, y - engine.map.offsetY + 4, x - engine.map.offsetX + width - 1, y - engine.map.offsetY + 4);
					g.drawLine(x - engine.map.offsetX + 7, y - engine.map.offsetY, x - engine.map.offsetX + 10, y - engine.map.offsetY + 3);
					g.drawLine(x - engine.map.offsetX + 8, y - engine.map.offsetY, x - engine.map.offsetX + 11, y - engine.map.offsetY + 3);
					break;
				case 5:
					g.drawLine(x - engine.map.offsetX, y - engine.map.offsetY + 4, x - engine.map.offsetX + 4, y - engine.map.offsetY + 4);
					g.drawLine(x - engine.map.offsetX + 3, y - engine.map.offsetY + 3, x - engine.map.offsetX + 6, y - engine.map.offsetY);
					g.drawLine(x - engine.map.offsetX + 4, y - engine.map.offsetY + 3, x - engine.map.offsetX + 7, y - engine.map.offsetY);
					break;
				case 6:
					g.drawLine(x - engine.map.offsetX + 4, y - engine.map.offsetY + 4, x - engine.map.offsetX + width - 1, y - engine.map.offsetY + 4);
					break;
				case 7:
					g.drawLine(x - engine.map.offsetX, y - engine.map.offsetY + 4, x - engine.map.offsetX + width - 5, y - engine.map.offsetY + 4);
					break;
				case 8:
					g.drawLine(x - engine.map.offsetX +  7, y - engine.map.offsetY +  2, x - engine.map.offsetX + 7, y - engine.map.offsetY + height - 1);
					break;
				case 9:
					g.drawLine(x - engine.map.offsetX +  7, y - engine.map.offsetY, x - engine.map.offsetX + 7, y - engine.map.offsetY + height - 3);
					break;
				}
			} else if (type == 1) { // miner
				g.drawLine(x - engine.map.offsetX + 12, y - engine.map.offsetY + 1, x - engine.map.offsetX + 17, y - engine.map.offsetY + 1);
				g.drawLine(x - engine.map.offsetX + 14, y - engine.map.offsetY + 2, x - engine.map.offsetX + 15, y - engine.map.offsetY + 2);
				g.drawLine(x - engine.map.offsetX + 6, y - engine.map.offsetY + 8, x - engine.map.offsetX + 11, y - engine.map.offsetY + 8);
				g.drawLine(x - engine.map.offsetX + 8, y - engine.map.offsetY + 9, x - engine.map.offsetX + 9, y - engine.map.offsetY + 9);
			} else if (type == 2) { // zombie
				g.drawLine(x - engine.map.offsetX + 13, y - engine.map.offsetY + 16, x - engine.map.offsetX + 16, y - engine.map.offsetY + 16);
				g.drawLine(x - engine.map.offsetX + 12, y - engine.map.offsetY + 17, x - engine.map.offsetX + 17, y - engine.map.offsetY + 17);
				g.drawLine(x - engine.map.offsetX + 13, y - engine.map.offsetY + 18, x - engine.map.offsetX + 16, y - engine.map.offsetY + 18);
			} else if (type == 0) { // build unit
				g.drawLine(x - engine.map.offsetX + 5, y - engine.map.offsetY + 5, x - engine.map.offsetX + 8, y - engine.map.offsetY + 5);
				g.drawLine(x - engine.map.offsetX + 5, y - engine.map.offsetY + 7, x - engine.map.offsetX + 8, y - engine.map.offsetY + 7);
				g.drawLine(x - engine.map.offsetX + 8, y - engine.map.offsetY + 5, x - engine.map.offsetX + 8, y - engine.map.offsetY + 7);
			} else if (type == 7) { // turret
				g.drawLine(x - engine.map.offsetX + 6, y - engine.map.offsetY + 8, x - engine.map.offsetX + 6, y - engine.map.offsetY + 10);
				g.drawLine(x - engine.map.offsetX + 5, y - engine.map.offsetY + 11, x - engine.map.offsetX + 5, y - engine.map.offsetY + 12);
			}
		}
	}

	/**
	 * Set selected and reset the flash. A hostile tile is deselected once
	 * the flash has run out, otherwise it stays selected.
	 */
	public void setSelected(boolean newSelected) {
		selected = newSelected;
		if (selected) {
			// The count of 11 feeds the flash in update and paint.
			blinkTimer = 11;
			lastTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns the fastest direction to turn to go from <code>fromHeading</code>
	 * to <code>targetHeading</code>. Return -1 for CCW, 0 for "no turn" and 1 for
	 * CW.
	 */
	private int turnDirection(int fromHeading, int targetHeading) {
		// Headings are in 0..7. Example: from 1 to 6, cw reaches 5 while ccw reaches -3 because (1
		// + 8 - 3) % 8 == 6; 5 is not below 3, so the result is -1. Ties such as 0 to 4 also
		// return -1.
		int cw = 0;
		int ccw = 0;

		if (fromHeading == targetHeading) {
			return 0;
		}
		
		while (((fromHeading + cw) % 8) != targetHeading && cw < 7) {
			cw++;
		}
		
		// Adding 8 keeps the sum non-negative while ccw falls to -7.
		while (((fromHeading + 8 + ccw) % 8) != targetHeading && Math.abs(ccw) < 7) {
			ccw--;
		}
		
		if (cw < Math.abs(ccw)) {
			return 1;
		} else {
			return -1;
		}
	}

	protected void shoot(int power) {
		Missile m = null;
		int fromX = x + halfWidth;
		// The muzzle sits a third of the way down the tile.
		int fromY = y + height / 3;
		
		// first, turn to our desired heading as fast as possible
		int formerHeading = heading;
		if (heading != desiredHeading) {
			heading += turnDirection(heading, desiredHeading);
			
			// make sure we stay in legal bullet directions
			if (heading > 7) {
				// Wrapping keeps heading a legal index for the bullet direction tables.
				heading = 0;
			} else if (heading < 0) {
				heading = 7;
			}
		}
	 
		if (formerHeading != heading) {
			// something changed, update graphics
			engine.map.invalidate(x, y, width, height);
		}

		// now take steps to adjust our desired heading
		if (target != null && hasTarget) {
			// The new direction is worked out after turning, so the turret catches up one step per
			// shot. Tile cells of the muzzle and of the target centre are compared.
			desiredHeading = engine.map.nextDirection(desiredHeading, fromX / Board.tileWidth, fromY / Board.tileHeight, 
					(target.x + target.width / 2) / Board.tileWidth, (target.y + target.height / 2) / Board.tileHeight);

			// We have to preadvance the bullets.
			int stepX = engine.map.dirX(heading);
			int stepY = engine.map.dirY(heading);
			
			// Starts the missile just outside the turret: with width 15, it moves 15 / 2 + 2 = 9
			// pixels per unit step.
			fromX += stepX * (width / 2 + 2);
			fromY += stepY * (height / 3 + 2);

			// The missile flies along the current heading, even if the turret has not yet turned
			// fully to face the target.
			m = new Missile(engine, this, power, fromX, fromY, heading);
			if (!hostile) {
				engine.bullets.addElement(m);
			} else {
				engine.missiles.addElement(m);
			}
		}
	}

	/**
	 * Reads a fixed-size header: 4 skipped bytes, then type and two big-endian 16-bit coordinates,
	 * 4 + 1 skipped bytes, maxHp (which also becomes hp), 4 + 1 skipped bytes and the hostile
	 * flag. Returns the offset just past the flag.
	 */
	public int readHeader(byte[] data, int offset) {
		offset += 4;
		type = data[offset++];
		x = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		y = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);

		// rebase size if need be
		if (Board.tileWidth != 30) {
			// Stored coordinates count 15-pixel half tiles; with tileWidth 20, x = 45 becomes 3 *
			// 10 = 30.
			x = (x / 15) * (Board.tileWidth / 2);
			y = (y / 15) * (Board.tileHeight / 2);
		}
		
		offset += 4;
		offset++;
		maxHp = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		hp = maxHp;
		offset += 4;
		offset++;
		hostile = data[offset++] == 1;
	
		return offset;
	}

	/**
	 * Writes 16-bit values big-endian as value / 256 followed by value % 256.
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so x, y, hp and the counters
	 * round-trip only within 0..65535. The returned offset comes from held.save alone; the bytes
	 * written here don't change it.
	 */
	public int save(ByteArrayOutputStream bytes, int offset) {
		bytes.write(type);
		bytes.write(x / 256);
		bytes.write(x % 256);
		bytes.write(y / 256);
		bytes.write(y % 256);
		bytes.write(selected ? 1 : 0);
		bytes.write(maxHp / 256);
		bytes.write(maxHp % 256);
		bytes.write(hp / 256);
		bytes.write(hp % 256);
		bytes.write(hostile ? 1 : 0);
		bytes.write(heading);
		bytes.write(desiredHeading);
		bytes.write(built ? 1 : 0);
		bytes.write(working ? 1 : 0);
		// Job fields are written only while working, and the held entity only when the tile is
		// also built; readFull depends on this same order.
		if (working) {
			bytes.write(idle ? 1 : 0);
			bytes.write(workTicks / 256);
			bytes.write(workTicks % 256);
			bytes.write(workLimit / 256);
			bytes.write(workLimit % 256);
			if (built) {
				bytes.write(held != null ? 1 : 0);
				if (held != null) {
					offset = held.save(bytes, offset);
				}
			}
		}
		return offset;
	}

	public int readFull(byte[] data, int offset) {
		type = Board.toUnsigned(data[offset++]);
		x = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		y = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		selected = data[offset++] == 1;
		maxHp = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		hp = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
		hostile = data[offset++] == 1;
		heading = Board.toUnsigned(data[offset++]);
		desiredHeading = Board.toUnsigned(data[offset++]);
		built = data[offset++] == 1;
		working = data[offset++] == 1;
		// These fields follow the exact order and conditions of save: idle, workTicks and
		// workLimit exist only when working, and the held flag only when both working and built.
		// Any change must be made in both methods.
		if (working) {
			idle = data[offset++] == 1;
			workTicks = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
			workLimit = Board.toUnsigned(data[offset++]) * 256 + Board.toUnsigned(data[offset++]);
			if (built) {
				if (data[offset++] == 1) {
					// The type byte is peeked without advancing, because held.readFull reads the
					// type itself. Only Tiles (codes below 100) are put back into the units list
					// here.
					held = Entity.create(data[offset]);
					held.engine = engine;
					offset = held.readFull(data, offset);
					if (held.type < 100) {
						engine.units.addElement(held);
					}
				}
			}
		}
		return offset;
	}
}
