/*
 * Runs the game as one canvas whose state is all static. A worker thread started by the
 * constructor loads config, unit animations and a menu background level. After that, runTick
 * advances either the menu (STATE_IDLE) or a level (STATE_ACTIVE) each tick, and render draws the
 * matching screen. Entering a level raises introPending, and the next render starts a loader
 * thread that loads the level and clears the flag; leaving goes through pendingState and
 * nextScreen. Levels come from binary resources, parsed in sections into fixed pools of 64 sprites
 * and 15 effects, a packed cell array and map records. Positions use fixed point with 12
 * fractional bits (4096 is one tile), and randomness comes from a 48-bit linear congruential
 * generator.
 */
package userapp;

import portinglib.CanvasBase;
import portinglib.Renderer;
import portinglib.Resources;
import portinglib.Sound;
import portinglib.StringTable;

public final class GameCanvas extends CanvasBase {

    /**
     * Set by the first canvas constructed; later constructions leave it pointing at that first
     * instance.
     */
    public static GameCanvas instance = null;

    private static int refreshTimer = 0;
    /**
     * Raised when a level message is dismissed; drawMessageBox lowers it after marking the screen
     * dirty once for the next prompt.
     */
    public static boolean needsPromptRedraw = true;

    /**
     * Read cursor into dataArray. nextData returns dataArray[dataIndex] and advances, so
     * loadConfig must read fields in exactly the file's order.
     */
    static int dataIndex = 0;
    static int[] dataArray = null;

    public static boolean soundOn = false;
    /**
     * Set by setSoundPaused(true) while sound is on; the next runTick clears it and starts sound 9
     * looping.
     */
    private static boolean soundPending = false;

    public static int currentLevel = 0;

    public static boolean paused = false;

    /**
     * Indexed by animation slot, not by sprite type. createSprite marks the slot each new sprite
     * uses, loadAllTypes loads resources for marked slots, and unloadUnitTypes(true) clears the
     * marks.
     */
    private static boolean usedAnimations[] = new boolean[20];
    /**
     * Outcome of the last level, set by handleEvent just before it switches to screen 12, the
     * screen for which runTick calls menu.prepareResults.
     */
    public static boolean won;
    /**
     * Per-level statistics. loadLevel zeroes them, then sets maxPlacements from the starting
     * respawn count; scoreTotal grows again as enemies are created.
     */
    public static int killCount;
    public static int scoreTotal;
    public static int scoreEarned;
    public static int maxPlacements;
    public static int respawnCount;
    public static int pickupCount;
    public static int pickupsTaken;
    public static int elapsedTicks;
    /**
     * Flat list of 4-int records: code, x and y as fixed-point tile centres, and a charge. A code
     * of -1 marks a free slot, and 128 marks a record that checkPickupAt skips.
     */
    private static int[] mapData = null;

    /**
     * Highest level unlocked, persisted as the first byte of saved resource 100.
     */
    static int unlockedLevel;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_SHOOT = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_BUILD = 3;
    public static final int ACTION_SELL = 4;
    public static final int ACTION_REPAIR = 5;
    public static final int ACTION_UPGRADE = 6;

    public static final int CELL_LEFT = 0;
    public static final int CELL_UP = 1;
    public static final int CELL_RIGHT = 2;
    public static final int CELL_DOWN = 3;

    /**
     * Parallel per-level tables indexed by currentLevel, giving the map, level data and script
     * resource ids that are passed to startLevel when a level begins.
     */
    public static final int levelMapIds[] = {28, 31, 35, 38, 41, 10, 13, 16, 19, 22, 25};
    public static final int levelDataIds[] = {29, 32, 36, 39, 42, 11, 14, 17, 20, 23, 26};
    public static final int levelScriptIds[] = {30, 33, 37, 40, 43, 12, 15, 18, 21, 24, 27};

    /**
     * handleEvent type 0 maps its argument through this table to a StringTable id, so that
     * argument must stay within these 43 entries; several ids appear more than once.
     */
    public static final int messageIds[] = {55, 56, 57, 83, 81, 82, 68, 69, 70, 71, 72, 73, 74, 68, 87, 68, 62, 63, 64, 66, 58, 59, 60, 75, 76, 77, 78, 88, 89, 86, 90, 91, 96, 95, 94, 61, 84, 79, 2, 92, 93, 85, 65};
    /**
     * Tuning values. setDefaults assigns those up to bonusGold, and loadConfig then overwrites all
     * of them, ammoCapacity onward included, in this declaration order.
     */
    public static int unitSpeed = 6;
    public static int unitRange = 4;
    public static int attackDelay;
    public static int buildCost;
    public static int tileScale;
    public static int tileHalf;
    public static int hitRadius;
    public static int turnRate;
    public static int maxUnits;
    public static int startGold;
    public static int startLives;
    public static int spawnMode;
    public static int spawnRate;
    public static int roundTime;
    public static int bonusTime;
    public static int maxWaves;
    public static int bonusGold;
    public static int ammoCapacity;
    public static int reloadTime;
    public static int rangeBonus;
    public static int splashRadius;
    public static int criticalChance;
    public static int repairRate;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public static final int PHASE_INIT = 0;
    public static final int PHASE_RUN = 1;
    public static final int PHASE_END = 2;

    /**
     * Values for pendingState and for menu results. CHANGE_NONE tells runTick to keep gameState,
     * while CHANGE_IDLE and CHANGE_ACTIVE equal STATE_IDLE and STATE_ACTIVE, so runTick assigns
     * them straight to gameState.
     */
    public static final int CHANGE_BACK = -2;
    public static final int CHANGE_NONE = -1;
    public static final int CHANGE_IDLE = 0;
    public static final int CHANGE_ACTIVE = 1;
    public static final int CHANGE_RESTART = 4;

    public static final int MOVE_STOP = 0;
    public static final int MOVE_WALK = 1;
    public static final int MOVE_RUN = 2;
    public static final int MOVE_FAST = 2;

    /**
     * Per-type stat tables indexed by sprite type. Player sprites add 29 to their type in
     * createSprite, so player types 0 and 1 use rows 29 and 30, which loadConfig fills separately.
     */
    private static final int UNIT_TABLE_SIZE = 31;
    static int[] unitHp = new int[UNIT_TABLE_SIZE];
    static int[] unitSpeedArr = new int[UNIT_TABLE_SIZE];
    static int[] unitCost = new int[UNIT_TABLE_SIZE];
    static int[] unitDamage = new int[UNIT_TABLE_SIZE];
    static int[] unitArmor = new int[UNIT_TABLE_SIZE];
    static int[] unitReload = new int[UNIT_TABLE_SIZE];
    static int[] unitFrameCount = new int[UNIT_TABLE_SIZE];
    /**
     * Per-frame tables, allocated by loadUnitData with unitFrameCount[id] entries each.
     */
    static int[][] unitFrames = new int[UNIT_TABLE_SIZE][];
    static int[][] unitFrameX = new int[UNIT_TABLE_SIZE][];
    static int[][] unitFrameTypes = new int[UNIT_TABLE_SIZE][];
    static int[][] unitFrameY = new int[UNIT_TABLE_SIZE][];
    static int[][] unitFrameW = new int[UNIT_TABLE_SIZE][];
    static int[][] unitFrameH = new int[UNIT_TABLE_SIZE][];
    static int[] unitAttackCooldown = new int[UNIT_TABLE_SIZE];
    static int[] unitAttackRange = new int[UNIT_TABLE_SIZE];
    static int[] unitSplash = new int[UNIT_TABLE_SIZE];
    static int[] unitSlow = new int[UNIT_TABLE_SIZE];
    static int[] unitPoison = new int[UNIT_TABLE_SIZE];
    static boolean[] unitFlying = new boolean[UNIT_TABLE_SIZE];
    static boolean[] unitBoss = new boolean[UNIT_TABLE_SIZE];
    static boolean[] unitArmored = new boolean[UNIT_TABLE_SIZE];

    public static final int GRID_STEP = 4;
    /**
     * Eight (x, y) fixed-point pairs indexed by direction * 2, in the order directionIndex
     * produces: 0 is negative y, 2 positive x, 4 positive y, 6 negative x, and odd entries are the
     * diagonals between them.
     */
    private static final int[] DIRECTION_OFFSETS = {
        0, -4096, 5792, -5792, 4096, 0, 5792, 5792, 0, 4096, -5792, 5792, -4096, 0, -5792, -5792
    };
    private static final int MAX_DISTANCE = 20480;
    /**
     * Sum of unclamped frame deltas since start; it is passed to every sprite update.
     */
    private static int totalTicks = 0;
    private static int frameDelta;
    private static TileMap mapView = null;
    /**
     * Held-key bitmask. keyPressed sets bits 1, 4, 8 and 2 for its four key pairs and 0x10 for
     * keys 20/53, and keyReleased clears them. It is zeroed on pause, resume, level clear and
     * screen requests, so no key stays held across them.
     */
    private static byte keyState = 0;
    /**
     * HUD animation state on sprite animation 17. Sequence 0 plays once, 1 idles and 2 tracks
     * player health. specialSequence is -1 while the overlay is hidden and 3 while it shows.
     */
    private static int hudSequence = 0;
    private static int hudFrame = 0;
    private static int specialSequence = -1;
    private static int specialFrame = -1;
    /**
     * Milliseconds the placement counter blinks after a respawn.
     */
    private static final int ANIM_DELAY = 3000;
    private static int hintTimer = 0;
    /**
     * frameCounter counts runTick calls; lastTime is the time passed to the previous call and is
     * used to derive frameDelta.
     */
    private static int frameCounter, lastTime;

    /**
     * Transient message, dropped by runTick once messageTimer has counted down through clamped
     * frame time.
     */
    static private String messageText;
    static private int messageTimer;
    public static final int MAX_SPRITES = 64;
    public static final int MAX_EFFECTS = 15;
    /**
     * Fixed pools in which a null slot is free. createSprite and addEffect pick slots, and
     * updateSprites frees removed sprites and finished effects.
     */
    private static Sprite[] sprites = new Sprite[MAX_SPRITES];
    static Effect[] effects = new Effect[MAX_EFFECTS];
    /**
     * When set, the mode 0 camera follows this sprite instead of the player, and sprites receive
     * no key input.
     */
    private static Sprite targetSprite = null;
    private static SpriteAnimation[] spriteTypes = new SpriteAnimation[20];
    private static Sprite player = null;
    /**
     * One short per map cell in row-major order: low byte tile value, high byte mask, as packed by
     * setTile.
     */
    private static short tileMap[];
    /**
     * When set, dismissing a level message sends the game to screen 13.
     */
    private static boolean wantSpecial;
    /**
     * While true in STATE_ACTIVE, sprites, the script and elapsedTicks stop advancing. It is
     * raised for a level message or a pending screen change.
     */
    private static boolean pendingLevel;
    private static final int SAVE_SLOTS = 8;

    /**
     * Respawn points in tile coordinates, stored as bytes and read back with & 0xff, so tile
     * coordinates 0 to 255 survive. placeNextUnit uses the entry at savedCount - 1.
     */
    private static byte[] savedX = new byte[SAVE_SLOTS];
    private static byte[] savedY = new byte[SAVE_SLOTS];
    private static byte savedCount;
    /**
     * Respawns left. loadLevel starts it at 2, and placeNextUnit ends the level as lost when it is
     * already 0.
     */
    private static int playerPlacements = 0;

    public static final int MAX_UNIT_TYPES = 20;
    /**
     * True from the end of a successful loadLevel until clearLevel.
     */
    private static boolean levelReady = false;
    /**
     * Message shown in a box. While it is set, keys 0, 20 and 53 act as dismiss keys and play
     * stays frozen through pendingLevel.
     */
    private static String levelMessage = null;
    /**
     * A level message can only be dismissed while this is 0.
     */
    private static int dialogLock = 0;
    /**
     * Countdown in ms that runs only while timerActive; when it drops below zero, script command
     * 228 runs.
     */
    private static int timerMs = 0;
    private static boolean timerActive = false;
    private static String dataDiskText = null;
    private static String loadingText = null;

    /**
     * Camera behaviour in updateSprites: 0 follows the player or targetSprite, 1 pans by keyState,
     * and 2 drifts toward the TileMap target.
     */
    private static int mode;
    private static int mapSeed;
    /**
     * Charge given to each new map record, whether loaded from level data or written by
     * placeSpriteOnMap.
     */
    private static int defaultCharge;
    /**
     * Amount passed to takeCharge when the player stands on a code 1 or code 4 record.
     */
    private static int unitRangeDefault;
    private static int scoreDefault;
    private static int lifeDefault;

    public static int gameState = STATE_IDLE;

    private static Menu menu = null;
    /**
     * Menu screen to show the next time runTick switches to STATE_IDLE.
     */
    private static int nextScreen = 0;
    /**
     * State request that runTick reads during STATE_ACTIVE in place of a menu result.
     */
    public static int pendingState = 0;

    public static boolean trialOver = false;

    public static boolean cheatsEnabled = false;
    public static boolean noDamageCheat = false;
    public static boolean killAllCheat = false;

    /**
     * Set by checkLicense; a false result raises trialOver.
     */
    static boolean licenseValid = false;

    /**
     * Lets the first resumeGame in menu state pass without pausing the menu.
     */
    private static boolean firstFrame = true;
    private static char[] textBuf = new char[16];
    /**
     * 48-bit state of the linear congruential generator behind nextBits and randomBelow.
     */
    private static long rngState;
    public static boolean dirty = false;

    /**
     * Prepares the menu, images, RNG and saved progress on the calling thread, then loads the rest
     * on a worker thread. loading stays true until that thread ends, so runTick and render show
     * only the loading screen meanwhile.
     */
    public GameCanvas() {
        dirty = true;

        if (instance == null) {
            instance = this;
        }

        dataDiskText = StringTable.get(2);
        loadingText = StringTable.get(3);

        menu = new Menu();
        nextScreen = 20;
        menu.init(nextScreen);

        Renderer.loadImage(649);
        Renderer.loadImage(650);
        Renderer.loadImage(643);

        // Fixed seed, so the random sequence is the same on every run.
        seedRandom(0xdeadbeef);
        // Reads the saved unlockedLevel; if nothing is saved, it stays 0.
        loadProgress();
        Sound.setMusicVolume(100);
        Sound.setEffectsVolume(100);
        setSoundOn(false);
        // Set before the thread starts, so ticks and paints see the loading state from the first
        // frame.
        loading = true;
        new Thread() {

            public void run() {
                setRenderer(new TileMap());
                TileMap.setViewport(0, 0, CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight());
                // Fills the tuning values and per-type tables before any sprite of the menu level
                // is created.
                loadConfig();

                GameCanvas.initUnitTypes();

                // Menu background level: map 85, data 86 and no script (-1). Its sprites mark the
                // animation slots that loadAllTypes loads next.
                startLevel(85, 86, -1);
                loadAllTypes();

                GameCanvas.setMode(2);
                // Mode 2 lets the camera drift toward the TileMap target, and the viewport becomes
                // a 90-pixel band starting at y = 20.
                TileMap.setViewport(0, 20, CanvasBase.getScreenWidth(), 90);
                setLoading(false);
            }
        }.start();
    }

    protected void checkLicense() {
        // An exception during verification counts as a valid license; only an explicit false
        // result sets trialOver.
        try {
            licenseValid = CanvasBase.verifyLicense(true);
        } catch (Exception e) {
            licenseValid = true;
        }
        if (!licenseValid) {
            trialOver = true;
        }
    }

    public void resumeGame() {
        keyState = 0;
        TileMap.allocateFlags();
        if (soundOn) {
            Sound.stopAll();
        }
        // During play, a resume does not unpause in place: it freezes the level and asks runTick
        // to switch to screen 5. In menus, every resume after the first pauses the menu.
        if (gameState == GameCanvas.STATE_ACTIVE) {
            pendingLevel = true;

            nextScreen = 5;

            pendingState = CHANGE_IDLE;
        } else {
            if (!firstFrame) {
                menu.pause();
                paused = true;
            }
            firstFrame = false;
        }
    }

    public void stopGame() {
        if (!paused) {
            resetHints();
        }
        keyState = 0;
        TileMap.releaseFlags();
    }

    private void resetHints() {
    }

    /**
     * Advances effects, sprites, camera, level timer and HUD by one tick. Effects and sprites use
     * the clamped frameDelta, while the timer uses dt, the unclamped delta, so a slow frame still
     * counts fully toward the countdown.
     */
    private static void updateSprites(int dt) {
        int i;

        for (i = 0; i < MAX_EFFECTS; i++) {
            if (effects[i] != null) {
                effects[i].update(frameDelta);

                if (effects[i].isFinished()) {
                    // Freeing the slot here is what lets addEffect reuse it.
                    effects[i] = null;
                }
            }
        }
        for (i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i] != null) {
                if (sprites[i].isRemoved()) {
                    sprites[i] = null;
                } else {
                    // only sprites near the view are updated, plus a few kinds that always run
                    if (TileMap.isOnScreen(sprites[i].getX(), sprites[i].getY(),
                            unitDamage[sprites[i].getType()])
                            || ((sprites[i].getType() == 25) && TileMap.isNearView(sprites[i].getX(), sprites[i].getY(), 16384))
                            || (sprites[i].getType() == 9)
                            || (sprites[i].getType() == 22) || (sprites[i].getType() == 23)) {
                        // Sprites receive keyState only in camera mode 0 with no forced target;
                        // otherwise they get 0, meaning no keys held.
                        sprites[i].update(
                                ((mode == 0) && (targetSprite == null)
                                ? keyState : 0),
                                totalTicks,
                                frameDelta);
                    }
                }
            }
        }

        // Camera update by mode; an unknown mode leaves the camera where it is.
        switch (mode) {
            case 0:
                if (targetSprite == null) {
                    if (getPlayer() != null) {
                        TileMap.moveCamera(player.getX(), player.getY(), frameDelta);
                    }
                } else {
                    TileMap.moveCamera(targetSprite.getX(), targetSprite.getY(), frameDelta);
                }
                break;
            case 1:
                TileMap.panBy(keyState, frameDelta);
                break;
            case 2:
                TileMap.moveTowardTarget(frameDelta);
                break;
            default:
                break;
        }

        if (timerActive) {
            timerMs -= dt;
            // When the countdown drops below zero, it is clamped to 0 and script command 228 runs.
            if (timerMs < 0) {
                timerMs = 0;
                Script.runCommand(228, null);
            }
        }
        // hintTimer can end slightly below zero, which drawHud treats as visible.
        if (hintTimer > 0) {
            hintTimer -= frameDelta;
        }
        updateHud();
    }

    protected static void setSoundOn(boolean soundOn) {
        GameCanvas.soundOn = soundOn;
    }

    /**
     * With sound off, nothing happens. true defers a restart to runTick through soundPending;
     * false stops all sound and cancels any deferred restart.
     */
    public static void setSoundPaused(boolean aPaused) {
        if (!soundOn) {
            return;
        }

        if (aPaused) {
            soundPending = true;
        } else {
            Sound.stopAll();
            soundPending = false;
        }
    }

    /**
     * Per-tick driver. frameDelta is clamped to 100 ms for game logic, while dt keeps the real
     * delta for elapsedTicks and the level timer. Example: ticks at 1000 and then 1250 give dt 250
     * and frameDelta 100.
     */
    protected int runTick(int time) {
        if (trialOver) {
            // Called on every tick while trialOver is set, before anything else runs.
            onTrialExpired();
        }

        frameDelta = time - lastTime;

        lastTime = time;
        totalTicks += frameDelta;

        int dt = frameDelta;
        if (frameDelta > 100) {
            frameDelta = 100;
        }

        frameCounter++;

        if (!loading) {
            if (paused) {
                // A paused tick changes nothing further, although lastTime and totalTicks have
                // already advanced above.
                return 100;
            }

            if (soundPending) {
                soundPending = false;
                dirty = true;
                refreshTimer = 5;
                Sound.play(9, true);
            }

            if (messageText != null) {
                messageTimer -= frameDelta;
                if (messageTimer <= 0) {
                    messageText = null;
                }
            }

            int nextState = gameState;
            switch (gameState) {
                case STATE_IDLE:
                    // The menu level's sprites animate behind the menu only once that level is
                    // loaded and has no player.
                    if (levelReady && (getPlayer() == null)) {
                        updateSprites(dt);
                    }
                    nextState = menu.update(frameDelta);
                    break;
                case STATE_ACTIVE:
                    // Nothing moves while a level loads (introPending) or while a message or
                    // screen change is pending.
                    if (!pendingLevel && !introPending) {
                        updateSprites(dt);
                        Script.update(frameDelta);
                        elapsedTicks += dt;
                    }
                    nextState = pendingState;
                    break;
                default:
                    break;
            }
            // CHANGE_NONE keeps the state. Entering STATE_ACTIVE only raises introPending; the
            // level load itself runs from render on its own thread.
            if (nextState != CHANGE_NONE) {
                if (nextState == STATE_ACTIVE) {
                    introPending = true;
                } else if (nextState == STATE_IDLE) {
                    // Releases animation resources but keeps the usedAnimations marks, so the same
                    // set can be reloaded.
                    unloadUnitTypes(false);
                    if (nextScreen == 12) {
                        menu.prepareResults();
                    }
                    menu.showScreen(nextScreen);
                    // For screens 18 to 21, nextScreen is reset to 0. For every other screen, a
                    // sound restart is deferred unless the game is paused.
                    if (!((nextScreen == 18)
                            || (nextScreen == 20)
                            || (nextScreen == 19)
                            || (nextScreen == 21))) {
                        if (!paused) {
                            setSoundPaused(true);
                        }
                    } else {
                        nextScreen = 0;
                    }
                }
                gameState = nextState;
            }
            // Returns 100 while loading or paused, 100 - frameDelta during play with a loaded
            // level and no message (a 30 ms frame gives 70), and -1 otherwise.
            return ((levelReady && (levelMessage == null))
                    ? (100 - frameDelta) : -1);
        } else {
            return 100;
        }
    }

    /**
     * Steps the HUD animation once per tick and does nothing without a player.
     */
    private static void updateHud() {
        if (player == null) {
            return;
        }

        int frameCnt = spriteTypes[17]
                .getFrameCount(hudSequence);
        switch (hudSequence) {
            case 0:
                hudFrame++;
                if (hudFrame == frameCnt) {
                    hudSequence = 1;
                    hudFrame = 0;
                }
                break;
            case 1:
                if (player.isWounded()) {
                    hudSequence = 2;
                    hudFrame = 0;
                }
                break;
            case 2:
            {
                if (!player.isWounded()) {
                    hudSequence = 1;
                    hudFrame = 0;
                    break;
                }

                // The target frame grows as health drops. Example: 5 frames and health 25 of 100
                // give step = 4 - 25*4/100 = 3, and hudFrame then moves one frame per tick toward
                // it.
                int step = (frameCnt - 1)
                        - (player.getHealth()
                        * (frameCnt - 1) / player.getMaxHealth());
                if (hudFrame < step) {
                    hudFrame++;
                } else if (hudFrame > step) {
                    hudFrame--;
                }
            }
            break;
            default:
                break;
        }
        // While the player's special is active, sequence 3 plays forward and holds its last frame;
        // afterwards it plays backward and is hidden when specialFrame reaches -1.
        if (player.isSpecialActive()) {
            if (specialSequence == -1) {
                specialSequence = 3;
                specialFrame = 0;
            } else {
                if (specialSequence == 3) {
                    specialFrame++;
                    if (specialFrame == spriteTypes[17].getFrameCount(3)) {
                        specialSequence = 3;
                        specialFrame--;
                    }
                }
            }
        } else {
            if ((specialSequence == -1) || (specialSequence == 3)) {
                specialFrame--;
                if (specialFrame == -1) {
                    specialSequence = -1;
                }
            } else {
                specialSequence = 3;
                specialFrame = spriteTypes[17].getFrameCount(3) - 1;
            }
        }
    }

    /**
     * Ignored in menus. Otherwise it freezes play and asks runTick to switch to STATE_IDLE and
     * show the given screen.
     */
    public void requestScreen(int screen) {
        if (gameState == STATE_IDLE) {
            return;
        }

        keyState = 0;
        pendingLevel = true;
        nextScreen = screen;
        pendingState = CHANGE_IDLE;
    }

    /**
     * Key codes are made positive first, so a negative and a positive code for the same key behave
     * alike. Pause, loading, menu and message handling each return before the gameplay keys are
     * reached.
     */
    protected void keyPressed(int key) {
        key = Math.abs(key);

        if (paused) {
            // Only keys 20, 53 and 22 leave pause; with sound on, all sound stops and a restart is
            // deferred to the next tick.
            switch (key) {
                case 20:
                case 53:
                case 22:
                    paused = false;

                    if (soundOn) {
                        Sound.stopAll();
                        setSoundOn(true);
                        setSoundPaused(true);
                    }
                    resetHints();
                    break;
            }
            return;
        }

        if (loading) {
            return;
        }

        if (gameState == STATE_IDLE) {
            if (menu != null) {
                menu.keyPressed(key);
            }
            return;
        }

        if (levelMessage != null) {
            // Keys 0, 20 and 53 dismiss the message when dialogLock is 0, and they are consumed
            // even when it is locked; any other key falls through to normal play handling.
            switch (key) {
                case 0:
                case 20:
                case 53:
                    if (dialogLock == 0) {
                        levelMessage = null;
                        pendingLevel = false;
                        needsPromptRedraw = true;
                        dirty = true;
                        refreshTimer = 5;
                        if (wantSpecial) {
                            nextScreen = 13;
                            pendingState = CHANGE_IDLE;
                        }
                    }
                    return;
                default:
                    break;
            }
        }

        // Every press handled here sets the player's action: 20/53 give MOVE_WALK, 49 gives
        // MOVE_RUN, and any other key, direction keys included, resets it to MOVE_STOP.
        int action = MOVE_STOP;
        switch (key) {
            case 1:
            case 50:
                keyState |= 1;
                break;
            case 2:
            case 52:
                keyState |= 4;
                break;
            case 5:
            case 54:
                keyState |= 8;
                break;
            case 6:
            case 56:
                keyState |= 2;
                break;
            case 20:
            case 53:
                keyState |= 0x10;
                action = MOVE_WALK;
                break;
            case 21:
            case 22:
                // Ignored while a message or a screen change is already pending.
                if (!pendingLevel) {
                    requestScreen(5);
                }
                break;

            // The cheat toggles take effect only when cheatsEnabled is set, and drawHud shows a
            // label while each one is on.
            case 35:
                if (cheatsEnabled) {
                    noDamageCheat = !noDamageCheat;
                }
                break;

            case 48:
                if (cheatsEnabled) {
                    killAllCheat = !killAllCheat;
                }
                break;

            case 49:
                action = MOVE_RUN;
                break;
            default:
                break;
        }
        Sprite current = player;
        if (current != null) {
            current.setAction(action);
        }
    }

    /**
     * Releases only clear keyState bits; the player's action stays as keyPressed last set it.
     */
    protected void keyReleased(int key) {
        key = Math.abs(key);

        if (loading) {
            return;
        }

        if (gameState == STATE_IDLE) {
            menu.keyReleased(key);
            return;
        }

        switch (key) {
            case 1:
            case 50:
                keyState &= ~1;
                break;
            case 2:
            case 52:
                keyState &= ~4;
                break;
            case 5:
            case 54:
                keyState &= ~8;
                break;
            case 6:
            case 56:
                keyState &= ~2;
                break;
            case 20:
            case 53:
                keyState &= ~0x10;
                break;
            default:
                break;
        }
    }

    /**
     * On the first paint after entering STATE_ACTIVE, it starts one loader thread, guarded by
     * introStarted. It keeps drawing the loading screen until that thread clears introPending.
     */
    protected void render(Renderer canvas) {
        if (loading) {
            drawLoading(canvas);
            return;
        } else if (paused) {
            drawPaused(canvas);
            return;
        }

        switch (gameState) {
            case STATE_IDLE:
                menu.paint(canvas);
                break;
            case STATE_ACTIVE:
                if (introPending) {
                    if (!introStarted) {
                        introStarted = true;
                        loadDots = LOAD_DOT_START;
                        new Thread() {

                            public void run() {
                                // The thread stops sound, releases menu images and strings, and
                                // collects garbage. It then loads the level only if none is ready,
                                // loads graphics, widens the viewport to the full screen and
                                // switches the camera to follow mode.
                                setSoundPaused(false);
                                Renderer.releaseImages(0);
                                StringTable.unload();

                                GameCanvas.sleepBriefly();

                                // When no level is ready, the animation marks are cleared first,
                                // so only the new level's sprites decide what loadAllTypes loads.
                                if (!GameCanvas.isLevelReady()) {
                                    GameCanvas.unloadUnitTypes(true);
                                    GameCanvas.startLevel(levelMapIds[currentLevel], levelDataIds[currentLevel], levelScriptIds[currentLevel]);
                                }

                                GameCanvas.loadAllTypes();
                                TileMap.setViewport(0, 0, CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight());
                                // If loading left a level message, pendingLevel stays set, so play
                                // waits until the player dismisses it.
                                if (getLevelMessage() == null) {
                                    GameCanvas.setPendingLevel(false);
                                }
                                GameCanvas.setIntroPending(false);
                                GameCanvas.setIntroStarted(false);
                                GameCanvas.setMode(0);
                            }
                        }.start();
                    }
                    drawLoading(canvas);
                    break;
                }

                TileMap.renderAll(canvas);
                drawHud(canvas);

                if (levelMessage != null) {
                    drawMessageBox(canvas);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The text width is measured before the dots are appended, so the text starts at the same x
     * while the dots grow. loadDots cycles 2, 3 ... 7 and back to 2, one step per paint.
     */
    static void drawLoading(Renderer g) {
        dirty = true;

        int scrW = getScreenWidth();
        int scrH = getScreenHeight();

        g.setDrawMode(1);
        g.setColor(0);
        g.fillRect(0, 0, scrW, scrH);

        g.setFont(1);
        g.setTextColor(16777215);

        String text = loadingText;
        int fontWidth = Renderer.stringWidth(1, text);
        for (int i = 0; i < loadDots; ++i) {
            text += '.';
        }

        loadDots = (loadDots >= LOAD_DOT_MAX) ? LOAD_DOT_START : loadDots + 1;
        g.drawString(text, (scrW - fontWidth) / 2, scrH / 2, 0);

        try {
            // Sleeps 200 ms on the painting thread after each loading frame, which also paces the
            // dot animation.
            Thread.sleep(200);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static void drawPaused(Renderer g) {
        final int scrW = getScreenWidth();
        final int scrH = getScreenHeight();

        g.setDrawMode(1);
        g.setColor(0);
        g.fillRect(0, 0, scrW, scrH);

        g.setFont(1);
        g.setTextColor(16777215);

        dirty = true;
        g.drawString(StringTable.get(18), scrW / 2, scrH / 2, 17);

        g.drawString(StringTable.get(16), scrW - 15, scrH - 2, 40);
    }

    /**
     * Makes two passes over the text with the same break rule and font 0: the first counts lines
     * to size the box, and the second draws them. Example: a 240 px screen gives a 216 px box, 204
     * px of text width, and a left edge at 12.
     */
    static void drawMessageBox(Renderer g) {
        if (levelMessage == null) {
            return;
        }

        if (needsPromptRedraw) {
            dirty = true;
            refreshTimer = 5;
            needsPromptRedraw = false;
        }

        final int boxWidth = getScreenWidth() * 9 / 10;
        final int lineHeight = Renderer.fontHeight(0);
        final int border = 6;

        int numLines = 0;

        // Each iteration consumes one line: findLineBreak gives its end, and nextLineStart gives
        // the start of the next line.
        for (int i = 0, len = levelMessage.length(); i < len;) {
            ++numLines;
            int newLine = Renderer.findLineBreak(levelMessage, i, 0, boxWidth - border * 2);
            i = StringTable.nextLineStart(levelMessage, newLine);
        }

        final int boxHeight = numLines * lineHeight + border * 2;

        final int boxX = (getScreenWidth() - boxWidth) / 2;
        final int boxY = (getScreenHeight() - boxHeight) / 2;

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        final int panelW = Renderer.imageWidth(613);
        final int panelH = Renderer.imageHeight(613);
        final int borderW = Renderer.imageWidth(609);
        final int borderH = Renderer.imageHeight(611);

        // The background panel image is tiled across the box and clipped to it, so partial tiles
        // at the right and bottom edges are cut off.
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        for (int x = 0; x < boxWidth; x += panelW) {
            for (int y = 0; y < boxHeight; y += panelH) {
                g.drawImage(613, boxX + x, boxY + y, 20);
            }
        }
        // Edge strips are drawn just outside the box, with the clip widened by one border
        // thickness on the sides concerned; the four corners follow.
        g.setClip(boxX, boxY - borderH, boxWidth, boxHeight + (2 * borderH));
        for (int x = 0; x < boxWidth; x += panelW) {
            g.drawImage(611, boxX + x, boxY - borderH, 20);
            g.drawImage(612, boxX + x, boxY + borderH + boxHeight, 36);
        }
        g.setClip(boxX - borderW, boxY, boxWidth + (2 * borderW), boxHeight);
        for (int y = 0; y < boxHeight; y += panelH) {
            g.drawImage(609, boxX - borderW, boxY + y, 20);
            g.drawImage(610, boxX + borderW + boxWidth, boxY + y, 24);
        }
        g.setClip(boxX - borderW, boxY - borderH, boxWidth + 2 * borderW, boxHeight + 2 * borderH);
        g.drawImage(605, boxX - borderW, boxY - borderH, 20);
        g.drawImage(606, boxX + borderW + boxWidth, boxY - borderH, 24);
        g.drawImage(607, boxX - borderW, boxY + borderH + boxHeight, 36);
        g.drawImage(608, boxX + borderW
                + boxWidth, boxY + borderH
                + boxHeight, 40);

        // The caller's clip is restored before any text is drawn.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        if (numLines != 0) {
            int textX = boxX + border;
            int textY = boxY + border;
            final String message = levelMessage;

            g.setFont(0);
            g.setTextColor(6332671);

            int start = 0;
            // Draws exactly as many lines as the first pass counted.
            while (--numLines >= 0) {
                int end = Renderer.findLineBreak(message, start, 0, boxWidth - border
                        * 2);
                g.drawSubstring(message, start, end
                        - start, textX, textY, 20);
                start = StringTable.nextLineStart(message, end);
                textY += lineHeight;
            }
        }
    }

    /**
     * Draws the HUD image at the bottom-left of the current clip. The counter shows
     * playerPlacements + 1 and blinks after a respawn: hintTimer 2999 gives 5 (odd, hidden) and
     * 2499 gives 4 (shown).
     */
    static void drawHud(Renderer g) {
        if (player == null) {
            return;
        }

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipH = g.getClipHeight();

        spriteTypes[17]
                .drawFrame(g, clipX, clipY + clipH, hudSequence, hudFrame, 0);

        if (hintTimer / 500 % 2 == 0) {
            g.setFont(3);
            g.drawString("" + (playerPlacements + 1), 8, clipH - 2, 33);
        }

        if (timerActive) {
            // Example: 125000 ms gives 2:05.
            int sec = timerMs / 1000 % 60;
            String s = "" + ((timerMs / 1000) / 60) + ":";
            if (sec < 10) {
                s += "0" + sec;
            } else {
                s += sec;
            }
            g.setFont(3);
            g.drawString(s, 5, 5, 20);
        }
        if (noDamageCheat) {
            g.setFont(0);
            g.drawString("m_no_damage", 5, 10, 20);
        }
        if (killAllCheat) {
            g.setFont(0);
            g.drawString("m_kill_all", 5, 20, 20);
        }
    }

    /**
     * Sets the mode 2 camera target to the top-left corner of a random tile, in fixed point.
     */
    static void scrollToRandomTile() {
        int x = randomBelow(TileMap.getWidth()) * 4096;
        int y = randomBelow(TileMap.getHeight()) * 4096;
        TileMap.setTarget(x, y);
    }

    /**
     * resourceTable holds three ints per animation slot: the resource id and two load parameters.
     * A negative id leaves the slot empty.
     */
    private static void loadUnitTypes() {
        dirty = true;

        for (int i = 0; i < MAX_UNIT_TYPES; ++i) {
            if (SpriteAnimation.resourceTable[i * 3] >= 0) {
                byte[] bytes = Resources.load(SpriteAnimation.resourceTable[i * 3]);
                SpriteAnimation animation = new SpriteAnimation();
                animation.load(bytes, SpriteAnimation.resourceTable[i * 3 + 1], SpriteAnimation.resourceTable[i * 3 + 2]);

                spriteTypes[i] = animation;
            }
        }
    }

    /**
     * Reloads the menu background level on a worker thread, using the same steps as the
     * constructor's thread minus config and unit types.
     */
    public static void loadMenuLevel() {
        loading = true;
        new Thread() {

            public void run() {
                startLevel(85, 86, -1);
                loadAllTypes();
                GameCanvas.setMode(2);
                TileMap.setViewport(0, 20, CanvasBase.getScreenWidth(), 90);
                setLoading(false);
            }
        }.start();
    }

    public static void idleHook() {
    }

    /**
     * Loads the header first, because the level data needs the map size. It then hands the pools
     * to TileMap, starts the script, and sets up respawns and the camera.
     */
    private static void loadLevel(int mapId, int dataId, int scriptId) {
        clearLevel();

        killCount = 0;
        scoreEarned = 0;
        respawnCount = 0;
        pickupsTaken = 0;
        elapsedTicks = 0;
        scoreTotal = 0;
        pickupCount = 0;

        if (TileMap.loadHeader(Resources.load(mapId)) == -1) {
            clearLevel();
        }
        // Fresh cell array sized from the header; loadSpriteCells writes into it.
        tileMap = new short[TileMap.getWidth() * TileMap.getHeight()];

        if ((dataId != 0) && (loadLevelData(Resources.load(dataId)) == -1)) {
            clearLevel();
        }

        if (sprites != null) {
            TileMap.setSprites(sprites, effects);
        }

        if (scriptId != -1) {
            if (!Script.load(scriptId)) {
                clearLevel();
            }
            Script.start();
        }

        // Two respawns plus the current life. The starting position becomes the first respawn
        // point if a player was spawned.
        playerPlacements = 2;
        savedCount = 0;
        saveCurrentPosition();
        maxPlacements = playerPlacements;

        if (getPlayer() != null) {
            TileMap.setOffset(
                    getPlayer().getX(), getPlayer().getY());
        } else {
            // Without a player, the camera starts at the map centre; a 20 x 15 tile map gives
            // (40960, 30720).
            TileMap.setOffset(
                    TileMap.getWidth() * 4096 / 2,
                    TileMap.getHeight() * 4096 / 2);
        }
        levelReady = true;
        pendingLevel = false;
    }

    /**
     * Empties both pools and resets level-bound state. Statistics, mapData and respawn points stay
     * as they are until the next loadLevel resets them.
     */
    public static void clearLevel() {
        int i;

        levelReady = false;

        for (i = 0; i < MAX_SPRITES; ++i) {
            sprites[i] = null;
        }

        for (i = 0; i < MAX_EFFECTS; ++i) {
            effects[i] = null;
        }

        levelMessage = null;
        tileMap = null;
        player = null;
        mode = 0;
        targetSprite = null;
        timerActive = false;
        keyState = 0;
    }

    /**
     * A null resource returns -1, and so does nothing else; every section is read in turn from the
     * offset the previous one returns.
     */
    private static int loadLevelData(byte[] data) {

        if (data != null) {
            // sections are read in file order, each reader returns the offset of the next one
            spawnFromData(data, loadSpriteCells(data, skipRecords(data, loadMapRecords(data,
                    TileMap.loadLookupTable(data, TileMap.loadWaypoints(data, 0))))));
        } else {
            return -1;
        }

        return 0;
    }

    /**
     * Spawn section: a 16-bit little-endian byte size, then 7-byte records. Tile coordinates
     * become fixed-point centres, so tile 3 gives 3 * 4096 + 2048 = 14336. Returns the offset
     * after the records.
     */
    static int spawnFromData(byte[] data, int offset) {
        final int size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        offset += 2;
        final int count = size / 7;
        // Start of the records, kept so the second pass can rewind to it.
        final int end = offset;

        final int GROUP = 0;
        final int TYPE = 1;
        final int TILE_X = 2;
        final int TILE_Y = 3;
        final int FACING = 4;
        final int PATROL_X = 5;
        final int PATROL_Y = 6;

        int i;
        // the player (group 0) is created before all other sprites
        for (i = 0; i < count; ++i) {
            final int group = (data[offset + GROUP] & 0xff);
            if (group == 0) {
                createSprite((data[offset + TYPE] & 0xff), group, (data[offset + TILE_X] & 0xff) * 4096 + 2048, (data[offset + TILE_Y] & 0xff) * 4096 + 2048, (data[offset + FACING] & 0xff));
            }
            offset += 7;
        }

        // The player must exist first because createSprite adds score values to scoreTotal only
        // for enemies of an existing player.
        offset = end;
        for (i = 0; i < count; ++i) {
            int group = data[offset + GROUP] & 0xff;
            if (group != 0) {
                // Group 255 is stored as -1; a patrol x of 255 means no patrol target.
                if (group == 255) {
                    group = -1;
                }

                int sprIndex = createSprite((data[offset + TYPE] & 0xff),
                        group, (data[offset + TILE_X] & 0xff) * 4096 + 2048, (data[offset + TILE_Y] & 0xff) * 4096 + 2048, (data[offset + FACING] & 0xff));

                if (sprIndex != -1) {
                    final int lx = data[offset + PATROL_X] & 0xff;
                    final int ly = data[offset + PATROL_Y] & 0xff;
                    if (lx != 255) {
                        getSprite(sprIndex).setTargetTile(lx, ly);
                    }
                }
            }
            offset += 7;
        }
        return offset;
    }

    /**
     * Returns -1 if the waypoint cannot be selected; otherwise it spawns at the centre of the tile
     * in TileMap.cursor, in group -1.
     */
    static int spawnAtWaypoint(int spriteType, int waypoint, int arg) {
        if (!TileMap.selectWaypoint(waypoint)) {
            return -1;
        }

        final int x = TileMap.cursor[0] * 4096 + 2048;
        final int y = TileMap.cursor[1] * 4096 + 2048;

        return createSprite(spriteType, -1, x, y, arg);
    }

    /**
     * Picks a uniformly random tile of the region; for an empty region randomBelow returns 0, and
     * index 0 is used.
     */
    static int spawnInRegion(int spriteType, int region, int arg) {
        final int index = randomBelow(TileMap.getRegionTileCount(region));
        final int x = TileMap.getRegionTileX(region, index) * 4096 + 2048;
        final int y = TileMap.getRegionTileY(region, index) * 4096 + 2048;

        return createSprite(spriteType, -1, x, y, arg);
    }

    /**
     * Script events by type: 0 shows a message, 1 wins, 2 loses, 4 starts the level timer, and 5
     * and 6 set and clear the camera target. Other types are ignored.
     */
    static void handleEvent(int type, int arg) {
        switch (type) {
            case 0:
                dirty = true;
                refreshTimer = 5;
                levelMessage = StringTable.get(messageIds[arg]);

                // Strings of length 0 or 1 count as no message; otherwise play freezes until the
                // message is dismissed.
                if (levelMessage.length() <= 1) {
                    levelMessage = null;
                } else {
                    pendingLevel = true;
                }

                break;
            case 1:
                won = true;
                nextScreen = 12;
                pendingState = CHANGE_IDLE;
                // Unlocks and saves only when this raises the record, so replaying an earlier
                // level never lowers it.
                if ((currentLevel + 1) > unlockedLevel) {
                    unlockedLevel = currentLevel + 1;
                    saveProgress();
                }
                clearLevel();
                break;
            case 2:
                won = false;
                nextScreen = 12;
                pendingState = CHANGE_IDLE;
                clearLevel();
                break;
            case 4:
                timerActive = true;
                // arg is in minutes, so 2 gives 120000 ms.
                timerMs = arg * 1000 * 60;
                break;
            case 5:
                // The camera follows the first sprite of group arg, or the player again when no
                // such sprite exists (null).
                targetSprite = findSpritesByKind(arg);
                break;
            case 6:
                targetSprite = null;
                break;
            default:
                break;
        }
    }

    /**
     * Expands 3-byte records (code, tile x, tile y) into 4 ints with fixed-point centres and
     * defaultCharge, plus 20 spare slots marked -1. Example: size 9 gives 3 records, so 12 ints
     * plus 80 spares = 92. pickupCount counts codes other than 1 and 4.
     */
    static int loadMapRecords(byte[] data, int offset) {
        pickupCount = 0;
        final int size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        offset += 2;

        final int mc = size / 3;
        final int realCount = mc * 4;
        mapData = new int[realCount + 20 * 4];
        for (int i = 0; i < realCount;) {
            mapData[i] = data[offset] & 0xff;
            mapData[i + 1] = (data[offset + 1] & 0xff) * 4096 + 2048;
            mapData[i + 2] = (data[offset + 2] & 0xff) * 4096 + 2048;
            mapData[i + 3] = defaultCharge;

            if ((mapData[i] != 1)
                    && (mapData[i] != 4)) {
                ++pickupCount;
            }

            i += 4;
            offset += 3;
        }

        // spare slots for records added during play
        for (int i = realCount; i < realCount + 20 * 4; i += 4) {
            mapData[i] = -1;
        }

        return offset;
    }

    static int[] getMapRecords() {
        return mapData;
    }

    /**
     * Skips a block of 3-byte records: the offset moves by 2 + (size / 3) * 3, so a size of 10
     * advances 11 bytes.
     */
    static int skipRecords(byte[] data, int offset) {
        final int size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        offset += 2;
        final int count = size / 3;
        for (int i = 0; i < count; ++i) {
            offset += 3;
        }
        return offset;
    }

    /**
     * Four bytes per entry (tile value, mask, x, y), applied with setTile until size bytes have
     * been read.
     */
    static int loadSpriteCells(byte[] data, int offset) {
        final int size = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        offset += 2;

        for (int end = offset + size; offset < end;) {
            final int tileIndex = data[offset++] & 0xff;
            final int newValue = (data[offset++] & 0xff);
            setTile((data[offset++] & 0xff), (data[offset++] & 0xff), tileIndex, newValue);
        }
        return offset;
    }

    static Sprite getSprite(int index) {
        return sprites[index];
    }

    /**
     * Type 17 never becomes a sprite: it spawns an explosion effect and returns -1. The method
     * also returns -1 when all 64 slots are live.
     */
    static int createSprite(int aType, int aGroup, int aX, int aY, int aFacing) {
        if (aType == 17) {
            addEffect(Effect.EXPLOSION, null, null, aX, aY, 0, 0);
            return -1;
        }
        int index;

        // Stops at the first null slot, or frees and takes the first removed sprite found before
        // any null.
        for (index = 0; ((index < MAX_SPRITES)
                && (sprites[index] != null)); ++index) {
            if (sprites[index].isRemoved()) {
                sprites[index] = null;
                break;
            }
        }
        if (index == MAX_SPRITES) {
            return -1;
        }
        int animIndex;
        // Maps sprite type to animation slot; unlisted types use slot 0.
        switch (aType) {
            case 1:
                animIndex = 1;
                break;
            case 2:
                animIndex = 2;
                break;
            case 5:
                animIndex = 3;
                break;
            case 6:
            case 20:
                animIndex = 4;
                break;
            case 9:
                animIndex = 13;
                break;
            case 10:
                animIndex = 5;
                break;
            case 15:
                animIndex = 12;
                break;
            case 21:
                animIndex = 11;
                break;
            case 22:
                animIndex = 14;
                break;
            case 23:
                animIndex = 15;
                break;
            case 28:
                animIndex = 16;
                break;
            default:
                animIndex = 0;
                break;
        }

        // Group 0 is the player, so its type is shifted by 29 into the player rows of the stat
        // tables.
        if (aGroup == 0) {
            aType += 29;
        }

        if (!usedAnimations[animIndex]) {
            usedAnimations[animIndex] = true;
        }

        sprites[index] = new Sprite(aType, spriteTypes[animIndex], aGroup);
        if (aGroup == 0) {
            player = sprites[index];
            player.setState(0);
        }

        sprites[index].reset();
        sprites[index].place(aX, aY, aFacing);

        // Enemies of the player add to scoreTotal; sprites created before the player add nothing.
        if (player != null && player.isEnemyOf(sprites[index])) {
            scoreTotal += sprites[index].getScoreValue();
        }

        return index;
    }

    /**
     * After handing the sprite to the script, for a TYPE_PLAYER_MARINE player and a type 5 sprite,
     * it writes a code 1 record at the sprite's position. The record goes into the first slot that
     * is free or holds a code 1 record with negative charge; nothing is written if no slot
     * qualifies.
     */
    static void placeSpriteOnMap(Sprite sprite) {

        Script.handleSprite(sprite);

        if ((getPlayer() != null) && (getPlayer().getType() == Sprite.TYPE_PLAYER_MARINE) && (sprite.getType()) == 5) {
            for (int i = 0; i < mapData.length; i += 4) {
                if (mapData[i] != -1) {
                    if ((mapData[i] != 1) || (mapData[i + 3] >= 0)) {
                        continue;
                    }
                }

                mapData[i] = 1;
                mapData[i + 1] = sprite.getX();
                mapData[i + 2] = sprite.getY();
                mapData[i + 3] = defaultCharge;

                break;
            }
        }
    }

    /**
     * With no placements left, the level ends as lost through handleEvent(2). Otherwise the player
     * respawns at the last saved point, facing 0, and the counter blinks for 3000 ms; this needs a
     * player and at least one saved point.
     */
    static void placeNextUnit() {
        if (playerPlacements == 0) {
            handleEvent(2, 0);
        } else {
            int i = savedCount - 1;
            --playerPlacements;
            player.reset();
            player.place((savedX[i] & 0xff)
                    * 4096 + 2048, (savedY[i] & 0xff)
                    * 4096 + 2048, 0);

            ++respawnCount;
            hintTimer = ANIM_DELAY;
        }
    }

    /**
     * Uses the first free slot; with all 15 busy, a random slot is overwritten and its effect
     * dropped.
     */
    static void addEffect(int id, Sprite source, Sprite target, int x, int y, int arg, int delay) {
        int effectIndex;
        for (effectIndex = 0; ((
                effectIndex < MAX_EFFECTS) && (effects[effectIndex] != null));
                ++effectIndex) {
        }
        if (effectIndex == MAX_EFFECTS) {
            effectIndex = randomBelow(MAX_EFFECTS);
        }

        effects[effectIndex] = new Effect(id, arg);
        effects[effectIndex].start(source, target, x, y, delay);
    }

    /**
     * Returns the highest-scoring candidate in range. searchMode 0 keeps enemies, 1 keeps enemies
     * the origin can see, and other values keep all. Bias 1 favours the nearest and 2 the
     * farthest; an unknown bias scores Integer.MIN_VALUE, which never beats bestScore, so null is
     * returned.
     */
    static Sprite findBestTarget(Sprite origin, int x, int y, int searchDist, int searchMode, int searchBias) {
        Sprite best = null;
        int bestScore = Integer.MIN_VALUE, score;

        for (Sprite candidate = findSpritesInRange(origin, x, y, searchDist, false, false); (candidate != null); candidate = candidate.next) {
            switch (searchMode) {
                case 0:
                    if (!origin.isEnemyOf(candidate)) {
                        continue;
                    }
                    break;
                case 1:
                    if (!origin.isEnemyOf(candidate) || !origin.canSee(candidate)) {
                        continue;
                    }
                    break;
            }
            score = Integer.MIN_VALUE;
            switch (searchBias) {
                case 0:
                {
                    // prefer targets lying along the facing direction
                    int distance = fixedSqrt(distanceSq(origin.getX(), origin.getY(), candidate.getX(), candidate.getY()));
                    final int idx = origin.getDirection() * 2;
                    int facingX = DIRECTION_OFFSETS[idx];
                    int facingY = DIRECTION_OFFSETS[idx + 1];
                    int aheadX;
                    int aheadY;
                    // The offset is scaled by (searchDist - distance) / distance, so nearer
                    // candidates get longer vectors, and the dot product with the facing vector
                    // rewards alignment. Example: searchDist 8192 at distance 4096 gives scale
                    // 4096, which is 1.0.
                    if (distance != 0) {
                        int scale = fixedDiv(searchDist - distance, distance);
                        aheadX = fixedMul(candidate.getX() - origin.getX(), scale);
                        aheadY = fixedMul(candidate.getY() - origin.getY(), scale);
                    } else {
                        // A candidate at the origin's exact position counts as straight ahead at
                        // full search distance, avoiding a division by zero.
                        aheadX = fixedMul(facingX, searchDist);
                        aheadY = fixedMul(facingY, searchDist);
                    }
                    score = fixedDot(aheadX, aheadY,
                            facingX, facingY);
                }
                break;
                case 1:
                    score = 0x7fffffff - distanceSq(origin.getX(),
                            origin.getY(), candidate.getX(), candidate.getY());
                    break;
                case 2:
                    score = distanceSq(origin.getX(),
                            origin.getY(), candidate.getX(), candidate.getY());
                    break;
                default:
                    break;
            }

            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }

        return best;
    }

    /**
     * Requests garbage collection, then waits 100 ms on the calling thread; errors are printed and
     * ignored.
     */
    private static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(100);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets a transient message for 1000 ms of clamped frame time.
     */
    private static void showMessage(String aMessage) {
        messageText = aMessage;
        messageTimer = 1000;
    }

    /**
     * Packs the tile into the low byte and the mask into the high byte, since the shift binds
     * before |: tile 5 with mask 2 gives 0x0205 = 517.
     */
    static void setTile(int x, int y, int tile, int mask) {
        tileMap[x + y * TileMap.getWidth()] = (short) (tile
                | mask << 8);
    }

    /**
     * Returns a list chained through Sprite.next, built by prepending, so it runs in descending
     * slot order and the head need not be the closest. Each match overwrites next, so a list from
     * an earlier call is invalid once this or findSpritesByKind runs again.
     */
    static Sprite findSpritesInRange(Sprite origin, int x, int y, int searchDist, boolean vision, boolean forwardOnly) {
        Sprite closest = null;

        for (int i = 0; i < MAX_SPRITES; ++i) {
            Sprite sp = sprites[i];

            // A sprite matches when it is targetable, an enemy if vision is set, within searchDist
            // plus its own radius of (x, y), and, with forwardOnly, not behind the origin along
            // its direction vector.
            if ((sp != null) && (sp != origin) && sp.isTargetable()
                    && (!vision || origin.isEnemyOf(sp))
                    && (distanceSq(x, y, sp.getX(), sp.getY()) <= fixedSquare((sp.getRadius() + searchDist)))
                    && (!forwardOnly || ((fixedMul(sp.getX() - origin.getX(), origin.getDirX())
                    + fixedMul(sp.getY() - origin.getY(), origin.getDirY())) >= 0))) {
                sp.next = closest;
                closest = sp;
            }
        }
        return closest;
    }

    /**
     * Maps a vector to one of eight directions; 500 / 1207 is about tan 22.5°, so vectors within
     * 22.5° of an axis get the axis direction. Example: (4096, 1000) gives 500 * 4096 >= 1207 *
     * 1000, so 2, and (0, 0) gives 6.
     */
    static int directionIndex(int sx, int sy) {
        if ((500 * Math.abs(sx))
                >= 1207 * Math.abs(sy)) {
            return (sx > 0) ? 2 : 6;
        }
        if ((500 * Math.abs(sy))
                >= 1207 * Math.abs(sx)) {
            return (sy > 0) ? 4 : 0;
        }
        if (sx > 0) {
            return (sy > 0) ? 3 : 1;
        }
        return (sy > 0) ? 5 : 7;
    }

    /**
     * With a search distance of zero, only sprites whose own radius covers (x, y) match; the
     * result shares Sprite.next with the other list builders.
     */
    static Sprite findNearest(Sprite source, int x, int y) {
        return findSpritesInRange(source, x, y, 0, false, false);
    }

    /**
     * Matches on group, not type. It walks the slots from the top down while prepending, so the
     * list comes out in ascending slot order.
     */
    static Sprite findSpritesByKind(int kind) {
        Sprite found = null;
        for (int i = MAX_SPRITES; --i >= 0;) {
            if ((sprites[i] != null) && !sprites[i].isRemoved()) {
                if (sprites[i].getGroup() == kind) {
                    sprites[i].next = found;
                    found = sprites[i];
                }
            }
        }
        return found;
    }

    /**
     * Lets every live sprite and effect drop its references to the given sprite.
     */
    static void notifySprites(Sprite reference) {
        for (int i = 0; i < MAX_SPRITES; ++i) {
            if (sprites[i] != null) {
                sprites[i].forget(reference);
            }
        }

        for (int i = 0; i < MAX_EFFECTS; ++i) {
            if (effects[i] != null) {
                effects[i].forget(reference);
            }
        }
    }

    /**
     * Appends the player's tile as a respawn point; savedX and savedY hold 8 entries.
     */
    static void saveCurrentPosition() {
        if (player != null) {
            savedX[savedCount] = (byte) floorToTile(player.getX());
            savedY[savedCount] = (byte) floorToTile(player.getY());
            ++savedCount;
        }
    }

    /**
     * Loads tile graphics and the marked animation slots, plus slots 18 and 9 alongside slot 11;
     * the HUD slot 17 is loaded in every case.
     */
    static void loadAllTypes() {
        dirty = true;

        TileMap.loadGraphics();

        for (int i = 0; i < MAX_UNIT_TYPES; ++i) {
            if (usedAnimations[i]) {
                SpriteAnimation.loadResources(i);

                if (i == 11) {
                    SpriteAnimation.loadResources(18);
                    SpriteAnimation.loadResources(9);
                }
            }
        }

        SpriteAnimation.loadResources(17);
    }

    /**
     * Releases all 20 slots. With free set, the marks are cleared too, so the next level starts
     * from an empty set.
     */
    static void unloadUnitTypes(boolean free) {
        for (int i = 0; i < MAX_UNIT_TYPES; ++i) {
            SpriteAnimation.releaseResources(i);
        }

        if (free) {
            for (int i = 0; i < MAX_UNIT_TYPES; ++i) {
                usedAnimations[i] = false;
            }
        }
    }

    static int nextData() {
        return dataArray[dataIndex++];
    }

    /**
     * Fallbacks for the first config fields, assigned before loadConfig reads resource 99.
     */
    static void setDefaults() {
        mapSeed = 3;
        defaultCharge = 200;
        unitRangeDefault = 1;
        scoreDefault = 0;
        lifeDefault = 0;

        unitSpeed = 6;
        unitRange = 4;
        attackDelay = 10;
        buildCost = 20;
        tileScale = 4096;
        tileHalf = 4096;
        hitRadius = 2048;
        turnRate = 1365;
        maxUnits = 3;
        startGold = 0;
        startLives = 0;
        spawnMode = 1;
        spawnRate = 1;
        roundTime = 1000;
        bonusTime = 300;
        maxWaves = 3;
        bonusGold = 0;
    }

    static void resetDataCursor() {
        dataIndex = 0;
        dataArray = null;
    }

    /**
     * Reads resource 99 as little-endian ints and assigns them in a fixed order with no field
     * tags, so the file layout must match this order exactly. Per-type blocks differ in which
     * fields they read and in what order, and each loadUnitData call reads that type's frames
     * right after the values before it.
     */
    static int loadConfig() {
        dirty = true;
        setDefaults();
        byte[] tempData = Resources.load(99);
        // tempData.length / 4 drops any trailing bytes that do not fill a whole int.
        int[] data = readIntArray(tempData, 0, tempData.length / 4);
        dataArray = data;
        if (data != null) {
            mapSeed = nextData();
            defaultCharge = nextData();
            unitRangeDefault = nextData();
            scoreDefault = nextData();
            lifeDefault = nextData();
            unitSpeed = nextData();
            unitRange = nextData();
            attackDelay = nextData();
            buildCost = nextData();
            tileScale = nextData();
            tileHalf = nextData();
            hitRadius = nextData();
            turnRate = nextData();
            maxUnits = nextData();
            startGold = nextData();
            startLives = nextData();
            spawnMode = nextData();
            spawnRate = nextData();
            roundTime = nextData();
            bonusTime = nextData();
            maxWaves = nextData();
            bonusGold = nextData();
            ammoCapacity = nextData();
            reloadTime = nextData();
            rangeBonus = nextData();
            splashRadius = nextData();
            criticalChance = nextData();
            repairRate = nextData();

            unitHp[0] = nextData();
            unitDamage[0] = nextData();
            unitCost[0] = nextData();
            unitSpeedArr[0] = nextData();
            unitArmor[0] = nextData();
            unitAttackCooldown[0] = nextData();
            unitAttackRange[0] = nextData();
            unitSlow[0] = nextData();
            unitPoison[0] = nextData();
            unitFrameCount[0] = nextData();
            loadUnitData(0);

            unitHp[29] = nextData();
            unitDamage[29] = nextData();
            unitCost[29] = nextData();
            unitSpeedArr[29] = nextData();
            unitArmor[29] = nextData();
            unitAttackCooldown[29] = nextData();
            unitAttackRange[29] = nextData();
            unitBoss[29] = true;
            unitFrameCount[29] = nextData();
            loadUnitData(29);

            unitHp[1] = nextData();
            unitDamage[1] = nextData();
            unitCost[1] = nextData();
            unitSpeedArr[1] = nextData();
            unitArmor[1] = nextData();
            unitAttackCooldown[1] = nextData();
            unitAttackRange[1] = nextData();
            unitSlow[1] = nextData();
            unitPoison[1] = nextData();
            unitFrameCount[1] = nextData();
            loadUnitData(1);

            unitHp[30] = nextData();
            unitDamage[30] = nextData();
            unitCost[30] = nextData();
            unitSpeedArr[30] = nextData();
            unitArmor[30] = nextData();
            unitAttackCooldown[30] = nextData();
            unitAttackRange[30] = nextData();
            unitBoss[30] = true;
            unitFrameCount[30] = nextData();
            loadUnitData(30);

            unitHp[2] = nextData();
            unitDamage[2] = nextData();
            unitCost[2] = nextData();
            unitSpeedArr[2] = nextData();
            unitArmor[2] = nextData();
            // Type 2 reads splash where other types read cooldown, and its frame count comes
            // before its attack range.
            unitSplash[2] = nextData();
            unitSlow[2] = nextData();
            unitPoison[2] = nextData();
            unitFrameCount[2] = nextData();
            unitAttackRange[2] = nextData();
            loadUnitData(2);

            unitHp[21] = nextData();
            unitDamage[21] = nextData();
            unitCost[21] = nextData();
            unitSpeedArr[21] = nextData();
            unitArmor[21] = nextData();
            unitSplash[21] = nextData();
            unitSlow[21] = nextData();
            unitPoison[21] = nextData();
            unitAttackCooldown[21] = nextData();
            unitAttackRange[21] = nextData();
            unitFrameCount[21] = nextData();
            loadUnitData(21);

            unitHp[5] = nextData();
            unitDamage[5] = nextData();
            unitCost[5] = nextData();
            unitSpeedArr[5] = nextData();
            unitArmor[5] = nextData();
            loadUnitData(5);

            unitHp[6] = nextData();
            unitDamage[6] = nextData();
            unitCost[6] = nextData();
            unitSpeedArr[6] = nextData();
            unitArmor[6] = nextData();
            unitAttackCooldown[6] = nextData();
            unitAttackRange[6] = nextData();
            unitSlow[6] = nextData();
            unitPoison[6] = nextData();
            unitFrameCount[6] = nextData();
            loadUnitData(6);

            unitHp[20] = nextData();
            unitDamage[20] = nextData();
            unitCost[20] = nextData();
            unitSpeedArr[20] = nextData();
            unitArmor[20] = nextData();
            unitAttackCooldown[20] = nextData();
            unitAttackRange[20] = nextData();
            unitSlow[20] = nextData();
            unitPoison[20] = nextData();
            unitBoss[20] = true;
            unitFrameCount[20] = nextData();
            loadUnitData(20);

            unitHp[10] = nextData();
            unitDamage[10] = nextData();
            unitBoss[10] = true;

            unitHp[11] = nextData();
            unitDamage[11] = nextData();
            unitBoss[11] = true;

            // Types 12 and 13 share one HP value and one damage value.
            unitHp[13] = unitHp[12] = nextData();
            unitDamage[13] = unitDamage[12] = nextData();
            unitFlying[12] = true;
            unitFlying[13] = true;

            unitHp[15] = nextData();
            unitDamage[15] = nextData();
            // Type 15's flying flag comes from the data; any non-zero value counts as true.
            unitFlying[15] = nextData() != 0;

            unitAttackCooldown[16] = nextData();
            unitAttackRange[16] = nextData();
            unitAttackCooldown[18] = nextData();
            unitAttackRange[18] = nextData();
            unitAttackCooldown[19] = nextData();
            unitAttackRange[19] = nextData();
            unitFlying[16] = true;
            unitFlying[18] = true;
            unitFlying[19] = true;

            // Fixed speed of 8192, two tiles in fixed point, set here rather than read from the
            // file.
            unitSpeedArr[9] = 8192;
            unitHp[9] = nextData();
            unitDamage[9] = nextData();
            unitFrameTypes[9] = new int[1];
            unitFrameTypes[9][0] = nextData();
            unitHp[22] = nextData();
            unitDamage[22] = nextData();
            unitFrameTypes[22] = new int[1];
            unitFrameTypes[22][0] = nextData();
            unitHp[23] = nextData();
            unitDamage[23] = nextData();
            unitFrameTypes[23] = new int[1];
            unitFrameTypes[23][0] = nextData();
            unitFlying[9] = true;
            unitFlying[22] = true;
            unitFlying[23] = true;

            unitAttackCooldown[24] = nextData();
            unitAttackRange[24] = nextData();
            unitAttackCooldown[25] = nextData();
            unitAttackRange[25] = nextData();
            unitAttackCooldown[26] = nextData();
            unitAttackRange[26] = nextData();

            unitHp[27] = nextData();
            unitDamage[27] = nextData();
            unitCost[27] = nextData();
            unitSpeedArr[27] = nextData();
            unitArmor[27] = nextData();
            unitSplash[27] = nextData();
            unitSlow[27] = nextData();
            unitPoison[27] = nextData();
            unitAttackCooldown[27] = nextData();
            unitAttackRange[27] = nextData();
            unitFrameCount[27] = nextData();
            loadUnitData(27);
            unitFlying[27] = true;
            unitArmored[27] = true;

            unitHp[8] = nextData();
            unitDamage[8] = nextData();
            unitSpeedArr[8] = nextData();
            unitAttackRange[8] = nextData();
            unitAttackCooldown[8] = nextData();
            unitFrameCount[8] = nextData();
            loadUnitData(8);
            unitFlying[8] = true;
        }
        // Drops the config array once it has been read.
        resetDataCursor();
        return 0;
    }

    // Walks the movement (dx, dy) tile by tile; when clamp is set the reachable part is left in TileMap.cursor.
    static boolean traceMovement(int x, int y, int dx, int dy, boolean clamp) {
        boolean clear = true;
        if (dx != 0) {
            // Distance to the next tile boundary in the direction of the move. Example: x = 5000
            // and dx = 10000 give step 3192, then 7288; 11384 passes dx and ends the loop.
            int step = alignToTile(x) + (dx > 0 ? 4096 : 0) - x;
            while (Math.abs(step) < Math.abs(dx)) {
                // Matching offset on the other axis at this boundary, by similar triangles.
                int other = step * dy / dx;
                int tile = TileMap.tileFromPixel(x + step, y + other);
                // A crossing is allowed only when this tile and the index before it connect; a
                // negative tile or index 0 blocks it.
                if (tile >= 0 && tile - 1 >= 0 && TileMap.canMoveBetween(tile - 1, tile)) {
                    step += dx > 0 ? 4096 : -4096;
                    continue;
                }
                // Blocked: the move is cut at this boundary on both axes, so the vertical pass
                // below works with the shortened move.
                dx = step;
                dy = other;
                clear = false;
                if (!clamp) {
                    return false;
                }
                break;
            }
        }
        if (dy != 0) {
            int step = alignToTile(y) + (dy > 0 ? 4096 : 0) - y;
            while (Math.abs(step) < Math.abs(dy)) {
                int other = step * dx / dy;
                int tile = TileMap.tileFromPixel(x + other, y + step);
                // Vertical crossings test the tile and the one directly above it (index minus map
                // width).
                if (tile >= 0 && tile - TileMap.getWidth() >= 0 && TileMap.canMoveBetween(tile - TileMap.getWidth(), tile)) {
                    step += dy > 0 ? 4096 : -4096;
                    continue;
                }
                dx = other;
                dy = step;
                clear = false;
                if (!clamp) {
                    return false;
                }
                break;
            }
        }
        if (clamp) {
            TileMap.cursor[0] = dx;
            TileMap.cursor[1] = dy;
        }
        return clear;
    }

    /**
     * Handles the first record on the player's tile and returns true for it even when nothing is
     * taken; free (-1) and used (128) records are skipped.
     */
    static boolean checkPickupAt() {
        if (player == null) {
            return false;
        }

        final int playerTx = floorToTile(player.getX());
        final int playerTy = floorToTile(player.getY());
        final int length = mapData.length;
        for (int i = 0; i < length; i += 4) {
            final int code = mapData[i];
            if ((code == -1) || (code == 128)) {
                continue;
            }
            if ((floorToTile(mapData[i + 1]) != playerTx)
                    || (floorToTile(mapData[i + 2]) != playerTy)) {
                continue;
            }

            // Codes 1 and 4 drain charge into the matching player type, and the record keeps its
            // slot.
            if (code == 1) {
                if ((mapData[i + 3] > 0) && (player.getType() == Sprite.TYPE_PLAYER_MARINE)) {
                    mapData[i + 3] -= player.takeCharge(unitRangeDefault);
                }
            } else if (code == 4) {
                if ((mapData[i + 3] > 0) && (player.getType() == Sprite.TYPE_PLAYER_PREDATOR)) {
                    mapData[i + 3] -= player.takeCharge(unitRangeDefault);
                }
            } else {
                // Other codes are picked up. Code 5 also shows the data disk message, freezes play
                // and becomes 128 instead of -1.
                player.pickUp(code);

                if (code != 5) {
                    dirty = true;
                    refreshTimer = 5;
                    ++pickupsTaken;
                } else {
                    dirty = true;
                    refreshTimer = 5;
                    levelMessage = dataDiskText;
                    pendingLevel = true;
                }

                mapData[i] = (code != 5
                        ? -1 : 128);
            }
            return true;
        }
        return false;
    }

    static int noopCost(int a, int b, int c) {
        return 0;
    }

    /**
     * Reads the packed cell as unsigned: low byte tile, high byte mask.
     */
    static int tileAt(int x, int y) {
        return tileMap[x + y * TileMap.getWidth()] & 0xffff;
    }

    static Sprite getPlayer() {
        return player;
    }

    static TileMap getMapView() {
        return mapView;
    }

    /**
     * Counts runTick calls, not milliseconds.
     */
    static int getElapsed() {
        return frameCounter;
    }

    static int indexOfSprite(Sprite sprite) {
        for (int i = 0; i < MAX_SPRITES; ++i) {
            if (sprite == sprites[i]) {
                return i;
            }
        }
        return -1;
    }

    static int getTickCounter() {
        return totalTicks;
    }

    static int getFrameDelta() {
        return frameDelta;
    }

    static SpriteAnimation getUnitType(int index) {
        return spriteTypes[index];
    }

    /**
     * Writes a two-byte record whose first byte is unlockedLevel; the second byte stays 0.
     */
    public static void saveProgress() {
        dirty = true;
        refreshTimer = 5;
        byte buffer[] = new byte[2];
        buffer[0] = (byte) unlockedLevel;
        Resources.save(100, buffer, null);
    }

    public static void loadProgress() {
        dirty = true;
        refreshTimer = 5;
        byte[] tempData = Resources.load(100);
        if (tempData == null) {
            return;
        }

        // Read back as a signed byte, so levels 0 to 127 round-trip unchanged.
        unlockedLevel = tempData[0];
    }

    public static void resetProgress() {
        unlockedLevel = 0;
        saveProgress();
    }

    /**
     * Allocates frame tables of unitFrameCount[id] entries and reads five ints per frame from the
     * config cursor: frame, x, y, width and type.
     */
    static void loadUnitData(int id) {
        unitFrames[id] = new int[unitFrameCount[id]];
        unitFrameX[id] = new int[unitFrameCount[id]];
        unitFrameTypes[id] = new int[unitFrameCount[id]];
        unitFrameY[id] = new int[unitFrameCount[id]];
        unitFrameW[id] = new int[unitFrameCount[id]];
        unitFrameH[id] = new int[unitFrameCount[id]];
        for (int i = 0; i < unitFrameCount[id]; ++i) {
            unitFrames[id][i] = nextData();
            unitFrameX[id][i] = nextData();
            unitFrameY[id][i] = nextData();
            unitFrameW[id][i] = nextData();
            unitFrameTypes[id][i] = nextData();
        }
    }

    /**
     * Fixed-point multiply with 12 fractional bits, done in long so the product cannot overflow:
     * 6144 * 8192 gives 12288, that is 1.5 * 2 = 3.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int fixedDot(int a, int b, int cx, int cy) {
        return fixedMul(a, cx) + fixedMul(b, cy);
    }

    /**
     * Fixed-point divide; b = 0 throws ArithmeticException, so callers must exclude it. 8192 /
     * 4096 gives 8192, which is 2.0.
     */
    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * The arithmetic shift floors toward negative infinity: 5000 gives 1 and -1 gives -1.
     */
    static int floorToTile(int value) {
        return (value >> 12);
    }

    /**
     * Rounds down to a tile boundary: 5000 gives 4096 and -1 gives -4096.
     */
    static int alignToTile(int x) {
        if (x < 0) {
            x -= 4095;
        }
        return x & ~0xfff;
    }

    // fixed-point square root, computed bit by bit
    static int fixedSqrt(int value) {
        int rest = value;
        int root = 0;
        for (int bit = 15; bit >= 0; bit--) {
            int trial = root + (1 << bit);
            if (rest >= trial << bit) {
                rest -= trial << bit;
                root |= 2 << bit;
            }
        }
        // root ends as twice the integer square root of value, and the shift by 5 makes it 64 *
        // sqrt(value), the fixed-point root: 16384 (4.0) gives 8192 (2.0).
        return root << 5;
    }

    /**
     * Squared distance in fixed point; the int result overflows once the sum passes 2^31, at an
     * axis difference of about 724 tiles.
     */
    static int distanceSq(int x1, int y1, int x2, int y2) {
        return fixedSquare(x1 - x2) + fixedSquare(y1 - y2);
    }

    static int sign(int a) {
        return (a == 0) ? 0 : (a < 0) ? -1 : 1;
    }

    static int fixedSquare(int a) {
        return (int) ((long) a * a >> 12);
    }

    /**
     * t is in 4096ths: 0 gives a, 4096 gives b and 2048 gives the midpoint.
     */
    static int lerp(int a, int b, int t) {
        return (int) ((long) a * (4096 - t) + (long) b * t >> 12);
    }

    /**
     * Quadratic curve that returns a at t = 0, b at t = 2048 and c at t = 4096, so it passes
     * through b at the midpoint.
     */
    static int quadraticBezier(int a, int b, int c, int t) {
        int tMinusOne = t - 4096;
        int tMinusHalf = t - 2048;
        return fixedMul(a, fixedMul(tMinusHalf, tMinusOne) << 1)
                + fixedMul(b, -fixedMul(t, tMinusOne) << 2)
                + fixedMul(c, fixedMul(t, tMinusHalf) << 1);
    }

    /**
     * Big-endian, unlike the little-endian size fields in level data and readIntLE.
     */
    static int readUnsignedShort(byte[] data, int ofs) {
        return ((data[ofs] << 8) & 0xff00)
                | (data[ofs + 1] & 0xff);
    }

    static int readIntLE(byte[] data, int ofs) {
        return ((data[ofs + 3] << 24) & 0xff000000)
                | ((data[ofs + 2] << 16) & 0x00ff0000)
                | ((data[ofs + 1] << 8) & 0x0000ff00)
                | (data[ofs] & 0x000000ff);
    }

    /**
     * Reads dataSize consecutive little-endian ints starting at ofs.
     */
    static int[] readIntArray(byte[] data, int ofs, int dataSize) {
        int res[] = new int[dataSize];
        for (int i = dataSize; --i >= 0;) {
            res[i] = readIntLE(data, ofs + i * 4);
        }
        return res;
    }

    static short readShortValue(byte[] data, int ofs) {
        return (short) readUnsignedShort(data, ofs);
    }

    static short[] readShortArray(byte[] data, int ofs, int dataSize) {
        short[] res = new short[dataSize];
        for (int i = dataSize; --i >= 0;) {
            res[i] = readShortValue(data, ofs + i * 2);
        }
        return res;
    }

    /**
     * Copies the text into a shared char array, growing the array when the text is longer, and
     * draws from it; the array is reused between calls.
     */
    static void drawBuffer(Renderer g, StringBuffer str, int x, int y, int anchor) {
        if (str.length() > textBuf.length) {
            textBuf = new char[str.length()];
        }
        str.getChars(0, str.length(), textBuf, 0);
        g.drawChars(textBuf, 0, str.length(), x, y, anchor);
    }

    /**
     * Same 48-bit linear congruential scheme as java.util.Random: the seed is mixed with the
     * multiplier and masked to 48 bits.
     */
    public static void seedRandom(int seed) {
        rngState = (seed ^ 0x5deece66dL) & ((
                1L << 48) - 1);
    }

    static int nextBits32() {
        return nextBits(32);
    }

    /**
     * Advances the state and returns its top bits; bits must be between 1 and 32.
     */
    static int nextBits(int bits) {
        rngState = ((rngState * 0x5deece66dL) + 11L) & ((1L << 48) - 1);
        return (int) (rngState >>> (48 - bits));
    }

    /**
     * Uniform value in [0, bound), as java.util.Random.nextInt does it. Powers of two take the
     * high bits directly; other bounds reject draws from the incomplete last range, detected by
     * int overflow. A bound of 0 or less returns 0.
     */
    static int randomBelow(int bound) {
        if (bound <= 0) {
            return 0;
        }

        if ((bound & -bound) == bound) {
            return (int) (((long) bound * nextBits(31)) >> 31);
        }

        int bits, val;
        do {
            bits = nextBits(31);
            val = bits % bound;
        } while ((bits - val + (bound - 1)) < 0);
        return val;
    }

    static TileMap setRenderer(TileMap aMapView) {
        mapView = aMapView;
        return aMapView;
    }

    static TileMap getRenderer() {
        return mapView;
    }

    static void initUnitTypes() {
        loadUnitTypes();
    }

    static void startLevel(int aMapId, int aDataId, int aScriptId) {
        loadLevel(aMapId, aDataId, aScriptId);
    }

    static int setMode(int aMode) {
        mode = aMode;
        return aMode;
    }

    static boolean setLoading(boolean aLoading) {
        loading = aLoading;
        return aLoading;
    }

    static void sleepBriefly() {
        collectGarbage();
    }

    static boolean isLevelReady() {
        return levelReady;
    }

    static String getLevelMessage() {
        return levelMessage;
    }

    static boolean setPendingLevel(boolean aPendingLevel) {
        pendingLevel = aPendingLevel;
        return aPendingLevel;
    }

    static boolean setIntroPending(boolean aIntroPending) {
        introPending = aIntroPending;
        return aIntroPending;
    }

    static boolean setIntroStarted(boolean aIntroStarted) {
        introStarted = aIntroStarted;

        return introStarted;
    }

    /**
     * The loading dots cycle from LOAD_DOT_START to LOAD_DOT_MAX.
     */
    private static final int LOAD_DOT_START = 2;
    private static final int LOAD_DOT_MAX = 7;
    private static int loadDots = LOAD_DOT_START;
    /**
     * Cleared by worker threads and read by tick, key and paint code.
     */
    private static boolean loading = false;
    private static boolean introStarted = false;
    /**
     * Starts true and is raised again by runTick on each switch to STATE_ACTIVE; the loader thread
     * clears it together with introStarted.
     */
    private static boolean introPending = true;
}
