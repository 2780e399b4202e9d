package userapp;

import portinglib.Resources;

/**
 * The level's rules. A script is a 2-byte little-endian size followed by 5-byte records: event,
 * event argument, action, two action arguments. Events are 0 (argument seconds after the start),
 * 1 (kills reach the argument) and 228 (the level timer ran out); each record fires once.
 * Actions 0 to 6 go to GameCanvas.handleEvent, 10 and 11 spawn a unit at a waypoint or in a
 * region.
 */
final class Script {
    public static final int EVENT_TIME = 0;
    public static final int EVENT_KILLS = 1;
    public static final int EVENT_TIMER = 228;

    public static final int ACTION_SPAWN_WAYPOINT = 10;
    public static final int ACTION_SPAWN_REGION = 11;

    private static final int RECORD_SIZE = 5;

    private static byte[] records = null;
    private static boolean[] fired = null;
    private static int recordCount = 0;
    private static int elapsed = 0;
    private static int kills = 0;

    static boolean load(int id) {
        byte[] data = Resources.load(id);
        // The old script is dropped first, so a failed load leaves no records to run.
        records = null;
        recordCount = 0;
        if (data == null || data.length < 2) {
            return false;
        }
        // The size bytes 0x0A 0x00 give 10, that is two records.
        final int size = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
        // The size must be whole records that fit in the data; bytes after them are ignored.
        if ((size % RECORD_SIZE != 0) || (size + 2 > data.length)) {
            return false;
        }
        recordCount = size / RECORD_SIZE;
        records = new byte[size];
        System.arraycopy(data, 2, records, 0, size);
        // start must run before the first update to reset the flags and counters of a replayed
        // level.
        fired = new boolean[recordCount];
        return true;
    }

    static void start() {
        elapsed = 0;
        kills = 0;
        for (int i = 0; i < recordCount; i++) {
            fired[i] = false;
        }
    }

    static void update(int dt) {
        elapsed += dt;
        // Every tick checks all timed records; several can fire in the same tick.
        runCommand(EVENT_TIME, null);
    }

    /**
     * A unit is done: an enemy's death counts as a kill.
     */
    static void handleSprite(Sprite sprite) {
        // Only sprites outside group 0 count as kills.
        if (sprite.getGroup() != 0) {
            ++kills;
            runCommand(EVENT_KILLS, sprite);
        }
    }

    static void runCommand(int event, Sprite sprite) {
        for (int i = 0; i < recordCount; i++) {
            final int ofs = i * RECORD_SIZE;
            // Bytes are read unsigned, so 228 matches the stored event byte.
            if (fired[i] || (records[ofs] & 0xff) != event) {
                continue;
            }
            final int arg = records[ofs + 1] & 0xff;
            // Time and kill arguments go up to 255; records for any other event fire on the first
            // call with that event.
            if (((event == EVENT_TIME) && (elapsed < arg * 1000))
                    || ((event == EVENT_KILLS) && (kills < arg))) {
                continue;
            }
            // The record is marked before its action runs, so an action that triggers runCommand
            // again cannot fire it twice.
            fired[i] = true;
            final int action = records[ofs + 2] & 0xff;
            final int arg1 = records[ofs + 3] & 0xff;
            final int arg2 = records[ofs + 4] & 0xff;
            switch (action) {
                case ACTION_SPAWN_WAYPOINT:
                    GameCanvas.spawnAtWaypoint(arg1, arg2, 0);
                    break;
                case ACTION_SPAWN_REGION:
                    GameCanvas.spawnInRegion(arg1, arg2, 0);
                    break;
                default:
                    GameCanvas.handleEvent(action, arg1);
                    break;
            }
        }
    }
}
