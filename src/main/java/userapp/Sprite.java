/*
 * Runs every unit on the level, each through update once per frame, which sends doors, the player
 * and other units down separate paths. Doors open on nearby units and set or clear the solid flag
 * on their doorway cells. The player moves by key bits, toggles a special mode that drains charge,
 * and fires at the best target in range. Other units chase a visible player, patrol between two
 * tiles, or walk home after a chase. Movement and ray checks go through GameCanvas.traceMovement,
 * which leaves its result in the shared TileMap.cursor. place must run before the first update: it
 * sets the first waypoint and, for a door, its cells.
 */
package userapp;

/**
 * A unit on the level, the player included. Positions are fixed point, 4096 a tile. Group 0 is
 * the player's side, every other group is the enemy. Doors are units too: they stand on the wall
 * beside their doorway, open as a unit comes near and block the doorway while closed.
 */
final class Sprite {
    /**
     * Unit type numbers index the GameCanvas unit tables; a door skips animation, drawing,
     * targeting and the enemy test.
     */
    public static final int TYPE_DOOR = 14;
    public static final int TYPE_PLAYER_MARINE = 29;
    public static final int TYPE_PLAYER_PREDATOR = 30;

    public static final int STATE_ALIVE = 0;
    public static final int STATE_DYING = 1;

    /**
     * One-shot requests from setAction; updatePlayer clears action to 0 only once the request has
     * been acted on.
     */
    public static final int ACTION_FIRE = 1;
    public static final int ACTION_SPECIAL = 2;

    /**
     * Sequence indices that animate picks; SEQ_CLOAKED is used only when the animation has more
     * than four sequences.
     */
    public static final int SEQ_IDLE = 0;
    public static final int SEQ_WALK = 1;
    public static final int SEQ_ATTACK = 2;
    public static final int SEQ_DEAD = 3;
    public static final int SEQ_CLOAKED = 4;

    /**
     * Distances are fixed point, 4096 a tile: RADIUS is 0.375 tile, SIGHT 8 tiles, melee and door
     * reach 1.5 tiles. Times are in dt units, and speeds and drain are per 1000 of them.
     */
    private static final int RADIUS = 1536;
    private static final int SIGHT = 32768;
    private static final int MELEE_RANGE = 6144;
    private static final int DOOR_RANGE = 6144;
    private static final int DEFAULT_COOLDOWN = 1000;
    private static final int FRAME_TIME = 200;
    private static final int ATTACK_TIME = 200;
    private static final int DYING_TIME = 800;
    private static final int MAX_CHARGE = 100;
    private static final int START_CHARGE = 50;
    /**
     * With dt 50 the drain is 20 * 50 / 1000 + 1 = 2 charge per update, so a full 100 lasts 50
     * updates.
     */
    private static final int CHARGE_DRAIN = 20;
    private static final int PICKUP_POINTS = 10;
    /**
     * Set on every doorway cell while the door is not fully open.
     */
    private static final byte DOOR_FLAGS = TileMap.FLAG_SOLID | TileMap.FLAG_SEEN;

    // TileMap.findDirection steps: east, west, south, north
    private static final int STEP_X[] = {4096, -4096, 0, 0};
    /**
     * Indexed by the direction findDirection returns; y grows southward.
     */
    private static final int STEP_Y[] = {0, 0, 4096, -4096};
    // SpriteAnimation flip modes for the eight facings, clockwise from north
    private static final int FLIPS[] = {0, 0, 1, 1, 2, 2, 3, 3};

    /**
     * List link kept by other code; nothing in this class reads or writes it.
     */
    Sprite next;

    private int type;
    private SpriteAnimation anim;
    private int group;
    private int x, y;
    /**
     * Tile-centre waypoint walkTo heads for; equal to x, y once it is reached.
     */
    private int stepX, stepY;
    /**
     * Home tile, first the tile of the placed position; the patrol swaps it with the target tile.
     */
    private int homeX, homeY;
    /**
     * -1 means no patrol; setTargetTile sets tile coordinates.
     */
    private int targetX = -1, targetY = -1;
    /**
     * Set once the player has been seen and not cleared here, so a unit that loses sight walks
     * home.
     */
    private boolean hunting;
    private int direction;
    /**
     * Facing as fixed-point steps of 4096 on each axis; diagonals get 4096 on both.
     */
    private int dirX, dirY;
    private int health;
    private int charge = START_CHARGE;
    private int action;
    private int state;
    private int stateTime;
    private boolean removed;
    /**
     * While set, canSee from any unit returns false, so enemies lose sight of this unit.
     */
    private boolean special;
    private boolean walking;
    /**
     * Counts down by dt and may go below 0; an attack is allowed at 0 or less.
     */
    private int cooldown;
    private int attackTime;
    private int seq, frame, frameTime;
    /**
     * The player's chosen target, or a unit's visible foe; null when there is none.
     */
    private Sprite linked;
    /**
     * Door openness from 0 (closed) to 4096 (open).
     */
    private int progress;
    /**
     * Doorway cells as tx + ty * map width.
     */
    private int[] cells;

    /**
     * health stays 0 until reset fills it from the unit table.
     */
    Sprite(int type, SpriteAnimation anim, int group) {
        this.type = type;
        this.anim = anim;
        this.group = group;
    }

    /**
     * Restores a living, idle unit at full health; position, facing, patrol tiles and door state
     * are kept.
     */
    void reset() {
        health = getMaxHealth();
        charge = START_CHARGE;
        state = STATE_ALIVE;
        removed = false;
        special = false;
        action = 0;
        cooldown = 0;
        attackTime = 0;
        linked = null;
        hunting = false;
        seq = SEQ_IDLE;
        frame = 0;
    }

    /**
     * facing is the direction the unit looks (for a door its orientation).
     */
    void place(int x, int y, int facing) {
        // The waypoint starts on the position itself, so the first walkTo snaps there and asks for
        // a direction.
        this.x = stepX = x;
        this.y = stepY = y;
        homeX = GameCanvas.floorToTile(x);
        homeY = GameCanvas.floorToTile(y);
        // & 7 keeps the facing within the eight entries of FLIPS.
        setDirection(facing & 7);
        if (type == TYPE_DOOR) {
            findCells();
            // progress is below 4096 at placement, so with dt 0 this only marks the doorway solid
            // before the first frame.
            updateDoor(0);
        }
    }

    void update(int keys, int ticks, int dt) {
        if (type == TYPE_DOOR) {
            updateDoor(dt);
            return;
        }
        // Runs before this update's movement, so the sequence follows the walking and attackTime
        // left by the previous update.
        animate(dt);
        if (state == STATE_DYING) {
            stateTime -= dt;
            if (stateTime <= 0) {
                die();
            }
            return;
        }
        if (cooldown > 0) {
            cooldown -= dt;
        }
        if (attackTime > 0) {
            attackTime -= dt;
        }
        // Only move sets walking, so a unit that does not move shows idle on the next animate.
        walking = false;
        if (this == GameCanvas.getPlayer()) {
            updatePlayer(keys, dt);
        } else {
            updateUnit(dt);
        }
    }

    private void updatePlayer(int keys, int dt) {
        // Key bits: 1 up, 2 down, 4 left, 8 right, 0x10 fire. Opposite keys cancel out. Speed
        // 12288 at dt 50 gives 614 per axis.
        final int step = GameCanvas.unitSpeedArr[type] * dt / 1000;
        int dx = 0;
        int dy = 0;
        if ((keys & 1) != 0) {
            dy -= step;
        }
        if ((keys & 2) != 0) {
            dy += step;
        }
        if ((keys & 4) != 0) {
            dx -= step;
        }
        if ((keys & 8) != 0) {
            dx += step;
        }
        if ((dx != 0) || (dy != 0)) {
            face(dx, dy);
            move(dx, dy);
        }
        GameCanvas.checkPickupAt();

        if (action == ACTION_SPECIAL) {
            // A press toggles: it turns the mode on only from off with some charge, and off
            // otherwise.
            special = !special && (charge > 0);
            action = 0;
        }
        if (special) {
            charge -= CHARGE_DRAIN * dt / 1000 + 1;
            if (charge <= 0) {
                charge = 0;
                special = false;
            }
        }
        // Refreshed every update; when nothing is in range it is null and a shot goes to
        // attack(null).
        linked = GameCanvas.findBestTarget(this, x, y, getRange(), 1, 0);
        // A fire request made during cooldown stays in action and fires once cooldown runs out.
        if (((action == ACTION_FIRE) || ((keys & 0x10) != 0)) && (cooldown <= 0)) {
            attack(linked);
            action = 0;
        }
    }

    private void updateUnit(int dt) {
        Sprite foe = GameCanvas.getPlayer();
        // Only the player is a foe; it is dropped when it is an ally, dying or removed, cloaked,
        // beyond sight, or behind a wall.
        if ((foe == null) || !isEnemyOf(foe) || !foe.isTargetable() || !canSee(foe)) {
            foe = null;
        }
        linked = foe;
        if (foe != null) {
            hunting = true;
            // Reach is range plus the foe's radius, compared squared: melee gives 6144 + 1536 =
            // 7680, just under 1.9 tiles.
            if (GameCanvas.distanceSq(x, y, foe.x, foe.y) <= GameCanvas.fixedSquare(getRange() + foe.getRadius())) {
                face(foe.x - x, foe.y - y);
                // A unit with no damage only turns to the foe; the return keeps it from walking
                // while in reach.
                if ((cooldown <= 0) && (GameCanvas.unitDamage[type] > 0)) {
                    attack(foe);
                }
                return;
            }
            walkTo(GameCanvas.floorToTile(foe.x), GameCanvas.floorToTile(foe.y), dt);
        } else if (targetX >= 0) {
            // Swaps only once the unit stands exactly on the waypoint inside the target tile, then
            // heads back to the old home tile.
            if ((GameCanvas.floorToTile(x) == targetX) && (GameCanvas.floorToTile(y) == targetY) && (x == stepX) && (y == stepY)) {
                // patrol: go back to where it came from
                int tx = targetX;
                int ty = targetY;
                targetX = homeX;
                targetY = homeY;
                homeX = tx;
                homeY = ty;
            }
            walkTo(targetX, targetY, dt);
        } else if (hunting) {
            walkTo(homeX, homeY, dt);
        }
    }

    /**
     * Walks from tile centre to tile centre along TileMap.findDirection.
     */
    private void walkTo(int tx, int ty, int dt) {
        // A speed below 20 at dt 50 rounds to 0 and the unit stands still.
        final int step = GameCanvas.unitSpeedArr[type] * dt / 1000;
        if (step == 0) {
            return;
        }
        // Within one step of the waypoint on both axes, the unit snaps onto it and picks the next
        // tile.
        if ((Math.abs(stepX - x) <= step) && (Math.abs(stepY - y) <= step)) {
            x = stepX;
            y = stepY;
            int dir = TileMap.findDirection(GameCanvas.floorToTile(x), GameCanvas.floorToTile(y), tx, ty);
            // With no direction the unit stays put and walking stays false.
            if (dir < 0) {
                return;
            }
            stepX += STEP_X[dir];
            stepY += STEP_Y[dir];
        }
        // Each axis is clamped to ±step, so the unit never overshoots the waypoint; one axis is 0
        // since each step is along one axis.
        int dx = Math.max(-step, Math.min(step, stepX - x));
        int dy = Math.max(-step, Math.min(step, stepY - y));
        face(dx, dy);
        if (!move(dx, dy)) {
            // blocked: back to the centre of this tile
            stepX = GameCanvas.alignToTile(x) + 2048;
            stepY = GameCanvas.alignToTile(y) + 2048;
        }
    }

    // moves as far as walls and closed doors let it; false when blocked
    private boolean move(int dx, int dy) {
        // The distance actually covered is left in TileMap.cursor and must be read before any
        // other call reuses it.
        boolean clear = GameCanvas.traceMovement(x, y, dx, dy, true);
        x += TileMap.cursor[0];
        y += TileMap.cursor[1];
        if (!clear) {
            // stopped on the edge of the tile ahead: stay in this one
            if ((TileMap.cursor[0] > 0) && ((x & 0xfff) == 0)) {
                --x;
            }
            if ((TileMap.cursor[1] > 0) && ((y & 0xfff) == 0)) {
                --y;
            }
        }
        // Set even when blocked, so a unit pushing at a wall shows its walk sequence.
        walking = true;
        return clear;
    }

    private void face(int dx, int dy) {
        // A zero vector keeps the old facing.
        if ((dx != 0) || (dy != 0)) {
            setDirection(GameCanvas.directionIndex(dx, dy));
        }
    }

    private void setDirection(int dir) {
        direction = dir;
        // Facings run clockwise from 0 north: 2 gives (4096, 0) east, 3 gives (4096, 4096), 6
        // gives (-4096, 0) west.
        dirX = ((dir > 0) && (dir < 4)) ? 4096 : (dir > 4) ? -4096 : 0;
        dirY = ((dir > 2) && (dir < 6)) ? 4096 : ((dir < 2) || (dir > 6)) ? -4096 : 0;
    }

    private int getRange() {
        final int range = GameCanvas.unitAttackRange[type];
        // Units with no range in the table fight at MELEE_RANGE.
        return (range > 0) ? range : MELEE_RANGE;
    }

    private void attack(Sprite foe) {
        final int delay = GameCanvas.unitAttackCooldown[type];
        // A table delay of 0 falls back to 1000.
        cooldown = (delay > 0) ? delay : DEFAULT_COOLDOWN;
        attackTime = ATTACK_TIME;
        int ex;
        int ey;
        if (foe != null) {
            face(foe.x - x, foe.y - y);
            ex = foe.x;
            ey = foe.y;
        } else {
            // nothing to aim at: the shot flies ahead until a wall stops it
            GameCanvas.traceMovement(x, y, GameCanvas.fixedMul(dirX, getRange()), GameCanvas.fixedMul(dirY, getRange()), true);
            ex = x + TileMap.cursor[0];
            ey = y + TileMap.cursor[1];
        }
        // Checked in order: any splash damage gives a grenade, even at melee range; then type 1 or
        // the predator gives plasma; then melee reach gives spit.
        int effect = Effect.BULLET;
        if (GameCanvas.unitSplash[type] > 0) {
            effect = Effect.GRENADE;
        } else if ((type == 1) || (type == TYPE_PLAYER_PREDATOR)) {
            effect = Effect.PLASMA;
        } else if (getRange() <= MELEE_RANGE) {
            effect = Effect.SPIT;
        }
        // foe may be null when the shot was aimed at a wall point.
        GameCanvas.addEffect(effect, this, foe, ex, ey, GameCanvas.unitDamage[type], 0);
    }

    /**
     * An effect hits: health falls by the damage, at 0 the unit starts dying.
     */
    void hit(int damage, Sprite attacker) {
        // A dying or removed unit or a door ignores hits, so a second hit cannot restart the dying
        // timer.
        if (!isTargetable() || ((this == GameCanvas.getPlayer()) && GameCanvas.noDamageCheat)) {
            return;
        }
        health -= damage;
        if (health <= 0) {
            // Health is clamped at 0 and notifySprites runs once, on the hit that crosses zero.
            health = 0;
            state = STATE_DYING;
            stateTime = DYING_TIME;
            special = false;
            GameCanvas.notifySprites(this);
        }
    }

    private void die() {
        // The player is never removed here; GameCanvas.placeNextUnit is called instead.
        if (this == GameCanvas.getPlayer()) {
            GameCanvas.placeNextUnit();
            return;
        }
        removed = true;
        // isEnemyOf(null) is false, so with no player nothing is counted.
        if (isEnemyOf(GameCanvas.getPlayer())) {
            ++GameCanvas.killCount;
            GameCanvas.scoreEarned += getScoreValue();
        }
        GameCanvas.placeSpriteOnMap(this);
    }

    private void animate(int dt) {
        // Priority: dying, cloaked, attacking, walking, idle.
        int s = SEQ_IDLE;
        if (state == STATE_DYING) {
            s = SEQ_DEAD;
        } else if (special && (anim.getSequenceCount() > SEQ_CLOAKED)) {
            s = SEQ_CLOAKED;
        } else if (attackTime > 0) {
            s = SEQ_ATTACK;
        } else if (walking) {
            s = SEQ_WALK;
        }
        if (s != seq) {
            seq = s;
            frame = 0;
            frameTime = 0;
        }
        frameTime += dt;
        // Leftover time is dropped: dt 150 twice gives 300, one frame advances and 100 is lost.
        if (frameTime >= FRAME_TIME) {
            frameTime = 0;
            if (++frame >= anim.getFrameCount(seq)) {
                frame = 0;
            }
        }
    }

    private void findCells() {
        // Doorway cells carry this door's sprite index as their feature; the whole map is scanned
        // into a full-size scratch array, then trimmed.
        final int index = GameCanvas.indexOfSprite(this);
        int count = 0;
        int[] found = new int[TileMap.getWidth() * TileMap.getHeight()];
        for (int ty = 0; ty < TileMap.getHeight(); ty++) {
            for (int tx = 0; tx < TileMap.getWidth(); tx++) {
                if (TileMap.getFeature(tx, ty) == index) {
                    found[count++] = tx + ty * TileMap.getWidth();
                }
            }
        }
        cells = new int[count];
        System.arraycopy(found, 0, cells, 0, count);
    }

    /**
     * Opens while any unit is near the doorway and closes again after; a door that is not fully
     * open blocks its doorway.
     */
    private void updateDoor(int dt) {
        final int w = TileMap.getWidth();
        boolean near = false;
        for (int i = 0; i < cells.length; i++) {
            // Any sprite within reach of any doorway cell's centre opens the whole door.
            if (GameCanvas.findSpritesInRange(this, (cells[i] % w) * 4096 + 2048, (cells[i] / w) * 4096 + 2048, DOOR_RANGE, false, false) != null) {
                near = true;
            }
        }
        // 8 per dt: at dt 50 that is 400 per update, so a door opens from 0 to 4096 in 11 updates.
        progress += (near ? 8 : -8) * dt;
        progress = Math.max(0, Math.min(4096, progress));
        for (int i = 0; i < cells.length; i++) {
            // A door that is only partly open stays solid, and the flags are written again on each
            // update.
            if (progress < 4096) {
                TileMap.setFlag(cells[i] % w, cells[i] / w, DOOR_FLAGS);
            } else {
                TileMap.clearFlag(cells[i] % w, cells[i] / w, DOOR_FLAGS);
            }
        }
    }

    boolean canSee(Sprite other) {
        // A cloaked unit is never seen, whatever the distance.
        if (other.isSpecialActive()
                || (GameCanvas.distanceSq(x, y, other.x, other.y) > GameCanvas.fixedSquare(SIGHT))) {
            return false;
        }
        return GameCanvas.traceMovement(x, y, other.x - x, other.y - y, false);
    }

    boolean isEnemyOf(Sprite other) {
        // Group 0 against any other group; two non-zero groups are allies. Doors, null and the
        // unit itself are never enemies.
        return (other != null) && (other != this) && (type != TYPE_DOOR) && (other.type != TYPE_DOOR)
                && ((group == 0) != (other.group == 0));
    }

    boolean isTargetable() {
        return !removed && (state == STATE_ALIVE) && (type != TYPE_DOOR);
    }

    int takeCharge(int amount) {
        // At or above MAX_CHARGE nothing is taken; below it the whole amount is added and
        // returned.
        if (charge >= MAX_CHARGE) {
            return 0;
        }
        charge += amount;
        return amount;
    }

    /**
     * Health packs (0, 2) heal, 3 fills the charge, the others are worth points.
     */
    void pickUp(int code) {
        switch (code) {
            case 0:
            case 2:
                // Heals half the maximum, capped: max 100 at 70 health gives 100.
                health = Math.min(getMaxHealth(), health + getMaxHealth() / 2);
                break;
            case 3:
                charge = MAX_CHARGE;
                break;
            default:
                GameCanvas.scoreEarned += PICKUP_POINTS;
                break;
        }
    }

    void draw(portinglib.Renderer g) {
        if ((type == TYPE_DOOR) || (anim == null)) {
            return;
        }
        // The screen position is left in TileMap.cursor for drawFrame.
        TileMap.worldToScreen(x, y);
        anim.drawFrame(g, TileMap.cursor[0], TileMap.cursor[1], seq, frame, FLIPS[direction]);
    }

    void drawOutOfView(portinglib.Renderer g) {
        // Nothing is drawn when there is no player.
        if ((GameCanvas.getPlayer() != null) && isEnemyOf(GameCanvas.getPlayer()) && isTargetable()) {
            TileMap.drawArrow(g, x, y);
        }
    }

    /**
     * Marks the player's current target.
     */
    void drawOverlay(portinglib.Renderer g) {
        TileMap.worldToScreen(x, y);
        g.setRectStyle(2);
        g.setColor(0xFFFF00);
        // An 18 by 18 square centred on the unit's screen point.
        g.drawRect(TileMap.cursor[0] - 9, TileMap.cursor[1] - 9, 18, 18);
    }

    Sprite getLinked(int index) {
        // index is ignored; the single link is returned.
        return linked;
    }

    void forget(Sprite reference) {
        // Clears the link only when it points at reference.
        if (linked == reference) {
            linked = null;
        }
    }

    void setAction(int action) {
        this.action = action;
    }

    void setState(int state) {
        this.state = state;
    }

    void setTargetTile(int tx, int ty) {
        targetX = tx;
        targetY = ty;
    }

    boolean isRemoved() {
        return removed;
    }

    boolean isWounded() {
        return health < getMaxHealth();
    }

    boolean isSpecialActive() {
        return special;
    }

    int getHealth() {
        return health;
    }

    int getMaxHealth() {
        return GameCanvas.unitHp[type];
    }

    int getScoreValue() {
        return GameCanvas.unitCost[type];
    }

    int getType() {
        return type;
    }

    int getGroup() {
        return group;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    int getDirection() {
        return direction;
    }

    int getDirX() {
        return dirX;
    }

    int getDirY() {
        return dirY;
    }

    int getRadius() {
        return RADIUS;
    }

    /**
     * 0 to 4096; only doors change it.
     */
    int getProgress() {
        return progress;
    }
}
