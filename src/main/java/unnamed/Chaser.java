package unnamed;

/**
 * Actor whose per-type tuning is set in configure(); update() runs its logic at most once per
 * interval milliseconds.
 */
public class Chaser extends Actor {

    public int[] frames;

    public Chaser(GameEngine engine, int type, int x, int y, int speed) {
        super(engine, type, x, y, speed);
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
        setFrames(50, -1, -1);

        // Any other type keeps the Actor defaults and leaves frames null. baseSpeed is copied
        // after the switch so a later speed change can be undone.
        switch (type) {
            case 101:
                sightRange = 100;
                speed = 70;
                interval = 30;
                // attackRange scales with width, so width must already be set by the Actor
                // constructor; for a width of 16, type 101 gets 48.
                attackRange = 3 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 102:
                sightRange = 150;
                speed = 100;
                interval = 60;
                attackRange = 4 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 103:
                sightRange = 250;
                speed = 120;
                interval = 100;
                attackRange = 4 * width;
                frames = new int[4];
                frames[0] = 50;
                frames[1] = 51;
                frames[2] = 52;
                frames[3] = 54;
                break;
            case 104:
                sightRange = 150;
                speed = 50;
                interval = 50;
                attackRange = 2 * width;
                // Only type 104 resets steps and state here; updateTarget() returns early for it,
                // so it never takes a pendingTarget.
                steps = 0;
                state = 0;
                frames = new int[3];
                frames[0] = 50;
                frames[1] = 53;
                frames[2] = 54;
                break;
        }
        baseSpeed = speed;
    }

    private void release(long time) {
        if (chasing) {
            returnHome();
            engine.map.markCell(x, y, 2);
            needsRedraw = true;
        }
    }

    /**
     * Looks in hiddenUnits first and in bonuses only when that finds nothing, then marks the
     * chosen target so setTargeted(true) is called once per acquisition.
     */
    private void acquireTarget(long time) {
        if (target == null) {
            target = engine.map.findTarget(this, engine.hiddenUnits, attackRange);
            if (target == null) {
                target = engine.map.findTarget(this, engine.bonuses, attackRange);
            }
            if (target != null) {
                target.setTargeted(true);
            }
        }
    }

    /**
     * States: 0 idle, 1 heading to target, 2 filling steps at the target, 3 seeking a reserved
     * tile, 4 unloading steps into money.
     */
    private void updateState(long time) {
        switch (state) {
            case 1:
                if (target == null || !target.alive) {
                    state = 0;
                    resetPath();
                } else if (isAdjacent(cellX, cellY) && !chasing) {
                    state = 2;
                }
                break;
            case 2:
                // steps caps at 50 per trip. Each successful reserve(1) adds one; a failed reserve
                // means the target is spent, so it is removed from effects and the actor goes to
                // unload what it has.
                if (steps < 50) {
                    // target is not null-checked in state 2; entry from state 1 requires a live
                    // target.
                    if (target.isAvailableTo(this)) {
                        if (((unnamed.Tile) target).reserve(1)) {
                            steps++;
                        } else {
                            steps++;
                            engine.effects.removeElement(target);
                            target = null;
                            state = 3;
                            reservedTile = findNearest();
                            if (reservedTile != null) {
                                moveTo(reservedTile.x, reservedTile.y);
                            }
                        }
                    }
                } else {
                    state = 3;
                    reservedTile = findNearest();
                    if (reservedTile != null) {
                        moveTo(reservedTile.x, reservedTile.y);
                    }
                }
                break;
            case 3:
                if (reservedTile == null) {
                    reservedTile = findNearest();
                    if (reservedTile != null && reservedTile.ready) {
                        moveTo(reservedTile.x, reservedTile.y);
                    }
                } else if (!reservedTile.alive) {
                    reservedTile = null;
                    resetPath();
                } else if (reservedTile.tryReserve(this, 5)) {
                    if (chasing) {
                        chasing = false;
                        resetPath();
                    }
                    // State 4 is entered only when the tile is free and ready; otherwise the actor
                    // waits in state 3 holding its claim.
                    if (!reservedTile.blocked && reservedTile.ready) {
                        state = 4;
                        reservedTile.setReserved(true, false);
                        reservedTile.occupant = this;
                        idle = false;
                        if (selected) {
                            engine.hud.select(null);
                        }
                        if (reservedTile.selected) {
                            engine.hud.select(reservedTile);
                        }
                    }
                }
                break;
            case 4:
                // Pays one unit of money per tick, so a full load of 50 takes 50 ticks, after
                // which the tile is released and the actor returns to a still-live target.
                if (steps > 0) {
                    steps--;
                    engine.money++;
                    engine.hud.dirty = true;
                } else {
                    idle = true;
                    reservedTile.occupant = null;
                    reservedTile.setReserved(false, false);
                    if (target != null && target.alive) {
                        state = 1;
                        moveTo(target.x + target.width / 2, target.y + target.height / 2);
                    } else {
                        state = 0;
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
    private unnamed.Tile findNearest() {
        int dx;
        int dy;
        int bestX = 10000;
        int bestY = 10000;
        unnamed.Tile closest = null;
        for (int i = 0; i < engine.units.size(); i++) {
            unnamed.Tile unit = (unnamed.Tile) engine.units.elementAt(i);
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

    private void updatePath(long time) {
        int lastNextStep;

        // Recomputes the next step at most once every 2000 ms, and only while in range of a live
        // target.
        if (inRange && target != null && time - lastPathTime > 2000) {
            lastNextStep = nextStep;
            nextStep = engine.map.findNextStep(nextStep,
                    (x + halfWidth) / unnamed.Board.cellWidth, (y + halfHeight) / unnamed.Board.cellHeight,
                    (target.x + target.width / 2) / unnamed.Board.cellWidth, (target.y + target.height / 2) / unnamed.Board.cellHeight);
            // Repaints the area, extended 5 pixels upward, only when the step changes while not
            // chasing.
            if (!chasing && nextStep != lastNextStep) {
                engine.map.invalidate(x, y - 5, width, height + 5);
            }
            lastPathTime = time;
            refreshPath();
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
        if (dx >= attackRange || dy >= attackRange) return;
        inRange = true;
        if (chasing && !ready) {
            if (dx < attackRange / 2 && dy < attackRange / 2) {
                chasing = false;
                resetPath();
            }
        } else if (!paused) {
            // Unreachable as written, since the return above already leaves when either gap is at
            // least attackRange.
            if (dx > attackRange && dy > attackRange) {
                inRange = false;
                moveTo(target.x, target.y);
            }
        }
    }

    private boolean updateTarget(long time) {
        boolean newTarget = false;

        if (type == 104) return false;

        if (pendingTarget != null && pendingTarget != target) {
            if (target != null) target.selected = false;
            target = pendingTarget;
            pendingTarget = null;
            target.setTargeted(true);
        }
        if (target != null) {
            if (!target.alive) {
                target = null;
                inRange = false;
            } else {
                updateProximity();
                updatePath(time);
                newTarget = true;
            }
        }
        return newTarget;
    }

    public void update(long time) {
        int behaviour;
        super.update(time);

        // Throttle: super.update still runs each call; everything below runs only once interval ms
        // have passed since the last accepted tick.
        if (time - lastUpdate < interval) return;
        lastUpdate = time;

        if (paused) return;

        updateTarget(time);

        if (chasing) release(time);

        behaviour = getBehavior();
        switch (behaviour) {
            case 51:
                acquireTarget(time);
                break;
            case 53:
                updateState(time);
                break;
        }
    }

}
