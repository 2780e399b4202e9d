package userapp;

import portinglib.CanvasBase;
import portinglib.Sound;
import portinglib.StringTable;

/**
 * Menu controller over MenuScreen. GameCanvas shows the screens 20 (splash), 0 (main menu),
 * 5 (pause menu) and 12 (results); the splash screens 18, 19, 21 and the screens 1 to 4 below are
 * shown from here. update returns -1 for no change, 0 to let GameCanvas show its next screen and
 * 1 to start play.
 */
final class Menu {
    private static final int MAIN = 0;
    private static final int LEVELS = 1;
    private static final int HELP = 2;
    private static final int RESET = 3;
    private static final int EXIT = 4;
    private static final int PAUSE = 5;
    private static final int RESULTS = 12;

    // Rows of the level list that fit above the soft labels (from y 116, 12 apart).
    private static final int LEVEL_ROWS = 7;
    // Time between new camera targets in the menu background.
    private static final int SCROLL_PERIOD = 3000;

    private final MenuScreen screen = new MenuScreen();
    private int current = -1;
    /**
     * init sets CHANGE_IDLE, so the first update after it reports that.
     */
    private int result = GameCanvas.CHANGE_NONE;
    private boolean newLevel = false;
    private int mainIndex = 0;
    private int level = 0;
    /**
     * Starting at 0 makes the first menu update pick a new camera target at once.
     */
    private int scrollTimer = 0;
    private String resultText = null;
    private int barCount = 0;
    private final int[] barLines = new int[3];
    private final int[] barPercents = new int[3];

    void init(int firstScreen) {
        showScreen(firstScreen);
        result = GameCanvas.CHANGE_IDLE;
    }

    void showScreen(int id) {
        current = id;
        switch (id) {
            case MAIN:
                screen.init(5, MenuScreen.STYLE_DEFAULT);
                screen.addItemRes(4);
                // The label shows the current sound setting; choosing it rebuilds the screen to
                // flip the label.
                screen.addItemRes(GameCanvas.soundOn ? 5 : 6);
                screen.addItemRes(7);
                screen.addItemRes(8);
                screen.addItemRes(9);
                // The main menu reopens on the item last chosen.
                screen.setSelectedIndex(mainIndex);
                break;
            case LEVELS:
                buildLevels();
                break;
            case HELP:
                screen.init(0, MenuScreen.STYLE_TEXT);
                screen.setTitleRes(13);
                screen.setHintRes(22);
                break;
            case RESET:
            case EXIT:
                screen.init(0, MenuScreen.STYLE_DIALOG);
                screen.setTitleRes(id == RESET ? 14 : 15);
                break;
            case PAUSE:
                screen.init(2, MenuScreen.STYLE_LIST);
                screen.setTitleRes(17);
                screen.addItemRes(10);
                screen.addItemRes(11);
                break;
            case RESULTS:
                screen.init(0, MenuScreen.STYLE_TEXT);
                screen.setTitle(resultText);
                screen.setHintRes(GameCanvas.won ? 19 : 20);
                break;
            default:
                // Splash screens 20, 18, 19 and 21; MenuScreen never restores the timeout itself.
                screen.init(0, MenuScreen.STYLE_ICON);
                // Splash 20 uses icon 649, 18 uses 650, and 19 and 21 share 644.
                screen.setIcon(id == 20 ? 649 : (id == 18 ? 650 : 644), 0);
                screen.timeout = 2000;
                break;
        }
        screen.show();
    }

    int update(int dt) {
        screen.tick(dt);
        // A splash also moves on when it times out, not only on a key.
        if (screen.style == MenuScreen.STYLE_ICON && screen.isTimedOut()) {
            nextSplash();
        }
        if (current == MAIN || current == LEVELS) {
            scrollTimer -= dt;
            if (scrollTimer <= 0) {
                scrollTimer = SCROLL_PERIOD;
                GameCanvas.scrollToRandomTile();
            }
        }
        // The menu level stays loaded while the menu runs; clearing it here, on the game loop,
        // makes GameCanvas load the chosen level instead of playing the menu level.
        if (result == GameCanvas.CHANGE_ACTIVE && newLevel) {
            newLevel = false;
            GameCanvas.clearLevel();
        }
        int value = result;
        // A change is reported once, then the menu falls back to no change.
        result = GameCanvas.CHANGE_NONE;
        return value;
    }

    void paint(portinglib.Renderer g) {
        // Only the default style skips the black background.
        if (screen.style != MenuScreen.STYLE_DEFAULT) {
            g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
        screen.paint(g);
        if (current == RESULTS) {
            screen.drawMarkers(g, barCount, barLines, barPercents);
        }
    }

    void keyPressed(int key) {
        // Keys 20, 53 and 22 confirm and 21 goes back; every other key moves or goes to the
        // screen.
        boolean yes = key == 20 || key == 53 || key == 22;
        boolean back = key == 21;
        if (!yes && !back) {
            // In the level list 1 and 50 move up and 6 and 56 down, skipping locked levels.
            if (current == LEVELS && (key == 1 || key == 50 || key == 6 || key == 56)) {
                moveLevel((key == 1 || key == 50) ? -1 : 1);
            } else {
                screen.handleKey(key);
            }
            return;
        }
        switch (current) {
            case MAIN:
                if (back) {
                    showScreen(EXIT);
                } else {
                    chooseMain();
                }
                break;
            case LEVELS:
                if (back) {
                    showScreen(MAIN);
                } else {
                    GameCanvas.currentLevel = level;
                    // newLevel makes the next update clear the menu level so the chosen one loads.
                    newLevel = true;
                    startPlay();
                }
                break;
            case HELP:
                showScreen(MAIN);
                break;
            case RESET:
                if (yes) {
                    // Only a confirm resets progress; either key returns to the main menu.
                    GameCanvas.resetProgress();
                }
                showScreen(MAIN);
                break;
            case EXIT:
                if (yes) {
                    CanvasBase.exit();
                } else {
                    showScreen(MAIN);
                }
                break;
            case PAUSE:
                // Left soft or the first item goes back to the level, which is still loaded.
                if (back || screen.getSelectedIndex() == 0) {
                    startPlay();
                } else {
                    // Quitting reloads the menu level and puts the main selection back on the
                    // first item.
                    GameCanvas.loadMenuLevel();
                    mainIndex = 0;
                    showScreen(MAIN);
                }
                break;
            case RESULTS:
                GameCanvas.loadMenuLevel();
                showScreen(MAIN);
                break;
            default:
                nextSplash();
                break;
        }
    }

    void keyReleased(int key) {
        screen.keyReleased(key);
    }

    void pause() {
        screen.resetScroll();
    }

    /**
     * Builds the results text from the level's counters and the bars under score, pickups and
     * lives used. Text 21 must hold eight numbers: kills (no total is kept), score of the
     * enemies' total score, pickups of the level's pickups, lives used of the lives, seconds.
     */
    void prepareResults() {
        // With maxPlacements 2 and respawnCount 0 this reads "1 of 3" lives, a bar of 33 percent.
        int lives = GameCanvas.maxPlacements + 1;
        // The life in use when the level ended is added to the respawns.
        int livesUsed = GameCanvas.respawnCount + 1;
        // The appendInt order must match the order of the numbers in text 21.
        resultText = new MessageFormatter(160, StringTable.get(21))
                .appendInt(GameCanvas.killCount)
                .appendInt(GameCanvas.scoreEarned).appendInt(GameCanvas.scoreTotal)
                .appendInt(GameCanvas.pickupsTaken).appendInt(GameCanvas.pickupCount)
                .appendInt(livesUsed).appendInt(lives)
                .appendInt(GameCanvas.elapsedTicks / 1000)
                .build();
        barPercents[0] = percent(GameCanvas.scoreEarned, GameCanvas.scoreTotal);
        barPercents[1] = percent(GameCanvas.pickupsTaken, GameCanvas.pickupCount);
        barPercents[2] = percent(livesUsed, lives);
        // The bars go on the empty lines after the second, third and fourth stats, found in the
        // text wrapped as MenuScreen wraps it (width 154 less twice the padding 2, font 6).
        String[] lines = MenuScreen.wrapText(resultText, 150, 6);
        int empty = 0;
        barCount = 0;
        for (int i = 0; i < lines.length && barCount < 3; i++) {
            // The first empty line gets no bar, and at most three bars are placed.
            if (lines[i].length() == 0 && empty++ > 0) {
                barLines[barCount++] = i;
            }
        }
    }

    private static int percent(int part, int whole) {
        // No total or nothing earned gives 0, more than the total caps at 100; 7 of 9 gives 77.
        if (whole <= 0 || part <= 0) {
            return 0;
        }
        return part >= whole ? 100 : part * 100 / whole;
    }

    private void startPlay() {
        // A change still pending in GameCanvas is dropped before play starts.
        GameCanvas.pendingState = GameCanvas.CHANGE_NONE;
        result = GameCanvas.CHANGE_ACTIVE;
    }

    // Splash screens follow each other; after the last GameCanvas shows its next screen.
    private void nextSplash() {
        if (current == 20) {
            showScreen(18);
        } else if (current == 18) {
            showScreen(19);
        } else if (current == 19) {
            showScreen(21);
        } else {
            // After splash 21, or any screen outside the chain, GameCanvas takes over.
            result = GameCanvas.CHANGE_IDLE;
        }
    }

    private void chooseMain() {
        mainIndex = screen.getSelectedIndex();
        switch (mainIndex) {
            case 0:
                // The list opens on the highest unlocked level, clamped to the last level.
                level = GameCanvas.unlockedLevel;
                if (level >= GameCanvas.levelMapIds.length) {
                    level = GameCanvas.levelMapIds.length - 1;
                }
                showScreen(LEVELS);
                break;
            case 1:
                if (GameCanvas.soundOn) {
                    Sound.stopAll();
                    GameCanvas.setSoundOn(false);
                } else {
                    // Music starts on the next tick.
                    GameCanvas.setSoundOn(true);
                    GameCanvas.setSoundPaused(true);
                }
                showScreen(MAIN);
                break;
            case 2:
                showScreen(HELP);
                break;
            case 3:
                showScreen(RESET);
                break;
            default:
                showScreen(EXIT);
                break;
        }
    }

    // Moves to the next enabled level up or down, wrapping; levels above unlockedLevel are
    // disabled.
    private void moveLevel(int step) {
        int count = GameCanvas.levelMapIds.length;
        do {
            // Adding count keeps the index non-negative: level 0, step -1, 10 levels gives 9.
            level = (level + step + count) % count;
        } while (level > GameCanvas.unlockedLevel && level != 0);
        buildLevels();
    }

    // Not all levels fit on the screen, so the list holds a window of rows around the selection.
    private void buildLevels() {
        int count = GameCanvas.levelMapIds.length;
        // With fewer levels than LEVEL_ROWS every level is listed.
        int rows = count < LEVEL_ROWS ? count : LEVEL_ROWS;
        // The window is centred on the selection, then clamped: 10 levels with level 9 give first
        // 3, rows for levels 3 to 9, and selection index 6.
        int first = level - rows / 2;
        if (first > count - rows) {
            first = count - rows;
        }
        if (first < 0) {
            first = 0;
        }
        screen.init(rows, MenuScreen.STYLE_DEFAULT);
        MessageFormatter text = new MessageFormatter(16);
        for (int i = 0; i < rows; i++) {
            // Labels count from 1.
            screen.addItem(text.setPattern(StringTable.get(12)).appendInt(first + i + 1).build());
            // Rows above unlockedLevel get a false flag.
            screen.setItemFlag(i, first + i <= GameCanvas.unlockedLevel);
        }
        screen.setSelectedIndex(level - first);
    }
}
