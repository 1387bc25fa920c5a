package unnamed;

/**
 * Actor whose per-type tuning is set in configure(); update() runs its logic at most once per
 * moveInterval milliseconds.
 */
public class Chaser extends Actor {

    public int[] frames;

    public Chaser(GameEngine engine, int type, int facing, int x, int y) {
        super(engine, type, facing, x, y);
        configure();
    }

    /**
     * Builds an unplaced instance with no engine, used only to read the per-type tuning; the
     * per-tick methods dereference engine and cannot run on it.
     */
    public Chaser(int type) {
        super(null, type, -1, 0, 0);
        configure();
    }

    private void configure() {
        issueCommand(50, -1, -1);

        // Any other type keeps the Actor defaults and leaves frames null. maxHp is copied from
        // price after the switch, so a built actor takes that long to make and that many hits.
        switch (type) {
            case 101:
                sightRange = 100;
                price = 70;
                moveInterval = 30;
                // detectRange scales with width, so width must already be set by the Actor
                // constructor; for a width of 16, type 101 gets 48.
                detectRange = 3 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 102:
                sightRange = 150;
                price = 100;
                moveInterval = 60;
                detectRange = 4 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 103:
                sightRange = 250;
                price = 120;
                moveInterval = 100;
                detectRange = 4 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 104:
                sightRange = 150;
                price = 50;
                moveInterval = 50;
                detectRange = 2 * width;
                // Only type 104 resets progress and mode here; updateTarget() returns early for it,
                // so it never takes its attacker as target.
                progress = 0;
                mode = 0;
                frames = new int[3];
                frames[0] = 50;
                frames[1] = 53;
                frames[2] = 54;
                break;
        }
        maxHp = price;
    }

    private void walk(long time) {
        if (moving) {
            moveOneStep();
            engine.map.invalidateAt(x, y, 2);
            dirty = true;
        }
    }

    /**
     * Looks in hiddenUnits first and in bonuses only when that finds nothing, then marks the
     * chosen target so setSelected(true) is called once per acquisition.
     */
    private void acquireTarget(long time) {
        if (target == null) {
            target = engine.map.findTarget(this, engine.hiddenUnits, detectRange);
            if (target == null) {
                target = engine.map.findTarget(this, engine.bonuses, detectRange);
            }
            if (target != null) {
                target.setSelected(true);
            }
        }
    }

    /**
     * Modes: 0 idle, 1 heading to target, 2 filling progress at the target, 3 seeking a miner,
     * 4 unloading progress into money.
     */
    private void updateHarvest(long time) {
        switch (mode) {
            case 1:
                if (target == null || !target.alive) {
                    mode = 0;
                    clearPath();
                } else if (reached(targetX, targetY) && !moving) {
                    mode = 2;
                }
                break;
            case 2:
                // progress caps at 50 per trip. Each successful takeDamage(1) adds one; a failed one
                // means the target is spent, so it is removed from resourceFields and the actor goes to
                // unload what it has.
                if (progress < 50) {
                    // target is not null-checked in mode 2; entry from mode 1 requires a live
                    // target.
                    if (target.isAvailableTo(this)) {
                        if (((Tile) target).takeDamage(1)) {
                            progress++;
                        } else {
                            progress++;
                            engine.resourceFields.removeElement(target);
                            engine.map.invalidate(target.x, target.y - 5, target.width, target.height + 5);
                            target = null;
                            mode = 3;
                            miner = findNearestMiner();
                            if (miner != null) {
                                moveTo(miner.x, miner.y);
                            }
                        }
                    }
                } else {
                    mode = 3;
                    miner = findNearestMiner();
                    if (miner != null) {
                        moveTo(miner.x, miner.y);
                    }
                }
                break;
            case 3:
                if (miner == null) {
                    miner = findNearestMiner();
                    if (miner != null && miner.built) {
                        moveTo(miner.x, miner.y);
                    }
                } else if (!miner.alive) {
                    miner = null;
                    clearPath();
                } else if (miner.tryReserve(this, 5)) {
                    if (moving) {
                        moving = false;
                        clearPath();
                    }
                    // Mode 4 is entered only when the miner is idle and built; otherwise the actor
                    // waits in mode 3 holding its claim.
                    if (!miner.working && miner.built) {
                        mode = 4;
                        miner.setState(true, false);
                        miner.target = this;
                        visible = false;
                        if (selected) {
                            engine.hud.select(null);
                        }
                        if (miner.selected) {
                            engine.hud.select(miner);
                        }
                    }
                }
                break;
            case 4:
                // Pays one unit of money per tick, so a full load of 50 takes 50 ticks, after
                // which the tile is released and the actor returns to a still-live target.
                if (progress > 0) {
                    progress--;
                    engine.money++;
                    engine.hud.needsRedraw = true;
                } else {
                    visible = true;
                    miner.target = null;
                    miner.setState(false, false);
                    if (target != null && target.alive) {
                        mode = 1;
                        moveTo(target.x + target.width / 2, target.y + target.height / 2);
                    } else {
                        mode = 0;
                    }
                    if (selected) {
                        engine.hud.select(this);
                    }
                }
                break;
        }
    }

    /**
     * Picks the type-1 unit with the smallest Manhattan distance between centers; returns null if
     * there is none. The 10000 seeds lose to any real distance under 20000.
     */
    private Tile findNearestMiner() {
        int dx;
        int dy;
        int bestX = 10000;
        int bestY = 10000;
        Tile closest = null;
        for (int i = 0; i < engine.units.size(); i++) {
            Tile unit = (Tile) engine.units.elementAt(i);
            if (unit.type == 1) {
                dx = Math.abs(x + halfWidth - (unit.x + unit.width / 2));
                dy = Math.abs(y + halfHeight - (unit.y + unit.height / 2));
                if (dx + dy < bestX + bestY) {
                    closest = unit;
                    bestX = dx;
                    bestY = dy;
                }
            }
        }

        return closest;
    }

    private void aimAndFire(long time) {
        int lastFacing;

        // Recomputes the next step at most once every 2000 ms, and only while in range of a live
        // target.
        if (attacking && target != null && time - lastRetargetTime > 2000) {
            lastFacing = facing;
            facing = engine.map.nextDirection(facing,
                    (x + halfWidth) / Board.cellWidth, (y + halfHeight) / Board.cellHeight,
                    (target.x + target.width / 2) / Board.cellWidth, (target.y + target.height / 2) / Board.cellHeight);
            // Repaints the area, extended 5 pixels upward, only when the facing changes while not
            // moving.
            if (!moving && facing != lastFacing) {
                engine.map.invalidate(x, y - 5, width, height + 5);
            }
            lastRetargetTime = time;
            fireMissile();
        }
    }

    private void updateProximity() {
        int dx;
        int dy;

        if (target == null) return;
        // dx and dy are edge-to-edge gaps: center distance minus both half widths, so overlapping
        // boxes give negatives.
        dx = Math.abs(x + halfWidth - (target.x + target.width / 2)) - halfWidth - target.width / 2;
        dy = Math.abs(y + halfHeight - (target.y + target.height / 2)) - halfHeight - target.height / 2;
        if (dx >= detectRange || dy >= detectRange) return;
        attacking = true;
        if (moving && !retreating) {
            if (dx < detectRange / 2 && dy < detectRange / 2) {
                moving = false;
                clearPath();
            }
        } else if (enabled) {
            // Unreachable as written, since the return above already leaves when either gap is at
            // least detectRange.
            if (dx > detectRange && dy > detectRange) {
                attacking = false;
                moveTo(target.x, target.y);
            }
        }
    }

    private boolean updateTarget(long time) {
        boolean newTarget = false;

        if (type == 104) return false;

        if (attacker != null && attacker != target) {
            if (target != null) target.selected = false;
            target = attacker;
            attacker = null;
            target.setSelected(true);
        }
        if (target != null) {
            if (!target.alive) {
                target = null;
                attacking = false;
            } else {
                updateProximity();
                aimAndFire(time);
                newTarget = true;
            }
        }
        return newTarget;
    }

    public void update(long time) {
        super.update(time);

        // Throttle: super.update still runs each call; everything below runs only once moveInterval ms
        // have passed since the last accepted tick.
        if (time - lastUpdate < moveInterval) return;
        lastUpdate = time;

        if (!enabled) return;

        updateTarget(time);

        if (moving) walk(time);

        switch (getCommand()) {
            case 51:
                acquireTarget(time);
                break;
            case 53:
                updateHarvest(time);
                break;
        }
    }

}
