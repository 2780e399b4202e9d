package userapp;

/**
 * A shot, spit, grenade or blast. It travels from its source to its target (or to a spot), then
 * hits: the target, or with a splash every enemy of the source near the spot, loses the damage.
 * Explosions stay on the spot for a moment.
 */
final class Effect {
    public static final int BULLET = 0;
    public static final int PLASMA = 1;
    public static final int SPIT = 2;
    public static final int EXPLOSION = 3;
    public static final int GRENADE = 4;

    // image and speed (fixed point per second) for each kind
    private static final int IMAGES[] = {590, 591, 592, 593, 594};
    private static final int SPEEDS[] = {40960, 24576, 16384, 0, 12288};
    private static final int EXPLOSION_TIME = 400;
    private static final int ARC_HEIGHT = 8192;

    private int id;
    private int damage;
    private int splash;
    private Sprite source;
    private Sprite target;
    private int startX, startY;
    private int endX, endY;
    private int x, y;
    private int delay;
    private int progress;
    private int duration;
    private boolean finished;

    Effect(int id, int arg) {
        this.id = id;
        damage = arg;
    }

    void start(Sprite source, Sprite target, int x, int y, int delay) {
        this.source = source;
        this.target = target;
        this.delay = delay;
        endX = x;
        endY = y;
        if (source != null) {
            startX = source.getX();
            startY = source.getY();
            // Without a source, splash keeps its value (0 on a new effect) and the effect starts
            // on the spot.
            splash = GameCanvas.unitSplash[source.getType()];
        } else {
            startX = x;
            startY = y;
        }
        this.x = startX;
        this.y = startY;
        progress = 0;
        // A speed of 0 means it stays in place for EXPLOSION_TIME ms.
        if (SPEEDS[id] == 0) {
            duration = EXPLOSION_TIME;
        } else {
            // The added 1 keeps duration above zero for a zero distance, so the division that
            // computes t is safe.
            duration = 1 + GameCanvas.fixedSqrt(GameCanvas.distanceSq(startX, startY, endX, endY)) * 1000 / SPEEDS[id];
        }
        finished = false;
    }

    void update(int dt) {
        if (delay > 0) {
            // The part of dt beyond the delay is not carried into the flight.
            delay -= dt;
            return;
        }
        // A target is followed each tick; once forget clears it, the effect flies to the target's
        // last position.
        if (target != null) {
            endX = target.getX();
            endY = target.getY();
        }
        progress += dt;
        if (id == EXPLOSION) {
            finished = progress >= duration;
            return;
        }
        if (progress >= duration) {
            x = endX;
            y = endY;
            hit();
            return;
        }
        // t is progress scaled to 0..4096: 200 of 400 ms gives 2048.
        final int t = (int) (((long) progress << 12) / duration);
        if (id == GRENADE) {
            // thrown in an arc: the middle point lies above the straight line
            x = GameCanvas.quadraticBezier(startX, (startX + endX) / 2, endX, t);
            y = GameCanvas.quadraticBezier(startY, (startY + endY) / 2 - ARC_HEIGHT, endY, t);
        } else {
            x = GameCanvas.lerp(startX, endX, t);
            y = GameCanvas.lerp(startY, endY, t);
        }
    }

    private void hit() {
        // With a splash the target is hit only if it lies in range; it gets no separate hit.
        if (splash > 0) {
            for (Sprite s = GameCanvas.findSpritesInRange(source, x, y, splash, source != null, false); s != null; s = s.next) {
                s.hit(damage, source);
            }
        } else if (target != null) {
            target.hit(damage, source);
        }
        // A grenade turns into a blast even with no splash, and the effect lives EXPLOSION_TIME ms
        // longer.
        if (id == GRENADE || splash > 0) {
            // the blast takes over the spot
            id = EXPLOSION;
            progress = 0;
            duration = EXPLOSION_TIME;
        } else {
            finished = true;
        }
    }

    boolean isFinished() {
        return finished;
    }

    void draw(portinglib.Renderer g) {
        if (delay > 0) {
            return;
        }
        TileMap.worldToScreen(x, y);
        g.drawImage(IMAGES[id], TileMap.cursor[0], TileMap.cursor[1], 3);
    }

    /**
     * Called when a sprite goes away; a cleared source makes later hits pass null as the source.
     */
    void forget(Sprite reference) {
        if (target == reference) {
            target = null;
        }
        if (source == reference) {
            source = null;
        }
    }
}
