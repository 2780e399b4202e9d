/*
 * Drives the menu screens of the running game through Phone: each test advances time with tick,
 * sends key codes with press, and checks the menu's screen number, the selection or style of
 * Menu's private MenuScreen, and GameCanvas's static fields. The screens are numbered: splashes
 * 20, 18, 19 and 21, main menu 0, level list 1, pause menu 5 and results 12. GameCanvas state
 * lives in statics that every test in the JVM shares, so setup puts the game back to idle and
 * restarts the menu at the first splash before each test.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import portinglib.Resources;
import portinglib.StringTable;

/**
 * The menus driven with the handset's keys through GameCanvas: up 1, down 6, fire 20, soft keys
 * 21 (back) and 22 (select).
 */
public class MenuTest {

	@Before
	public void showSplash() throws Exception {
		// Returns after the licence check has finished and the canvas is hidden, so the game
		// advances only when a test calls tick.
		Phone.take();
		GameCanvas.gameState = GameCanvas.STATE_IDLE;
		// The private nextScreen field is set by reflection before init, so both point at the
		// first splash; the value is boxed because Field.set takes an Object.
		Phone.write("nextScreen", new Integer(20));
		menu().init(20);
	}

	private static Menu menu() throws Exception {
		return (Menu) Phone.read("menu");
	}

	private static MenuScreen screen() throws Exception {
		// Menu keeps its current MenuScreen private; reading it reflectively gives the tests its
		// selected index, style, hint and scroll values.
		Field field = Menu.class.getDeclaredField("screen");
		field.setAccessible(true);
		return (MenuScreen) field.get(menu());
	}

	private static void toMain() throws Exception {
		// The splash chain needs 100 + 4 * 2100 = 8500 ms to reach the main menu, so 9000 ms
		// leaves a margin.
		Phone.tick(9000);
		assertEquals(0, Phone.screen());
	}

	// moves the main menu selection to item
	private static void select(int item) throws Exception {
		// Each press of key 6 moves the selection one row down and ticks 50 ms, so the loop stops
		// at the first press that lands on item.
		while (screen().getSelectedIndex() != item) {
			Phone.press(6);
		}
	}

	@Test
	public void splashesTimeOutOneAfterAnotherIntoTheMainMenu() throws Exception {
		Phone.tick(100);
		assertEquals(20, Phone.screen());
		Phone.tick(2100);
		assertEquals(18, Phone.screen());
		Phone.tick(2100);
		assertEquals(19, Phone.screen());
		Phone.tick(2100);
		assertEquals(21, Phone.screen());
		Phone.tick(2100);
		assertEquals(0, Phone.screen());
		assertEquals(5, screen().getItemCount());
	}

	@Test
	public void levelListSkipsLockedLevelsAndStartsTheChosenOne() throws Exception {
		toMain();
		GameCanvas.unlockedLevel = 1;
		select(0);
		Phone.press(20);
		assertEquals(1, Phone.screen());
		assertEquals("opens on the last unlocked level", 1, screen().getSelectedIndex());
		Phone.press(6);
		assertEquals("levels 2..11 are locked: wraps to the first", 0, screen().getSelectedIndex());
		Phone.press(1);
		assertEquals(1, screen().getSelectedIndex());
		Phone.press(20);
		// Fire switches the state at once, but the level loads during the following ticks, which
		// is when currentLevel and pendingState are checked.
		assertEquals(GameCanvas.STATE_ACTIVE, GameCanvas.gameState);
		Phone.tick(100);
		assertEquals(1, GameCanvas.currentLevel);
		assertEquals(-1, GameCanvas.pendingState);
		assertNotNull("level 2's briefing", GameCanvas.getLevelMessage());
		assertEquals(StringTable.get(GameCanvas.messageIds[1]), GameCanvas.getLevelMessage());
	}

	@Test
	public void soundTogglesAndResetAsksFirst() throws Exception {
		toMain();
		select(1);
		boolean sound = GameCanvas.soundOn;
		Phone.press(20);
		assertTrue(sound != GameCanvas.soundOn);
		Phone.press(20);
		assertEquals(sound, GameCanvas.soundOn);

		GameCanvas.unlockedLevel = 3;
		// Saving level 3 first makes the reset visible in stored record 100, whose first element
		// holds the unlocked level.
		GameCanvas.saveProgress();
		select(3);
		Phone.press(20);
		assertEquals("the yes/no dialog", 3, screen().style);
		// Key 21 answers no and leaves progress alone; fire then reopens the dialog and key 22
		// confirms the reset.
		Phone.press(21);
		assertEquals(3, GameCanvas.unlockedLevel);
		Phone.press(20);
		Phone.press(22);
		assertEquals(0, Phone.screen());
		assertEquals(0, GameCanvas.unlockedLevel);
		assertEquals(0, Resources.load(100)[0]);
	}

	@Test
	public void helpScrolls() throws Exception {
		toMain();
		select(2);
		Phone.press(20);
		assertEquals(2, screen().style);
		assertTrue(screen().scrollMax > 0);
		// A held key scrolls the help text; 500 ms of holding is ten ticks.
		GameCanvas.instance.keyPressed(6);
		Phone.tick(500);
		GameCanvas.instance.keyReleased(6);
		assertTrue(screen().scrollOffset > 0);
		Phone.press(21);
		assertEquals(0, Phone.screen());
	}

	@Test
	public void pauseMenuResumesTheLevelOrLeavesIt() throws Exception {
		Phone.play(0);
		Phone.press(20);
		Sprite player = GameCanvas.getPlayer();
		Phone.press(22);
		assertEquals(GameCanvas.STATE_IDLE, GameCanvas.gameState);
		assertEquals(5, Phone.screen());
		Phone.press(20);
		Phone.tick(100);
		assertEquals(GameCanvas.STATE_ACTIVE, GameCanvas.gameState);
		assertSame("the same level goes on", player, GameCanvas.getPlayer());

		// a phone call in play brings the pause menu too
		GameCanvas.instance.stopGame();
		// stopGame followed by resumeGame mimics an interruption, and the next tick brings up the
		// pause menu.
		GameCanvas.instance.resumeGame();
		Phone.tick(100);
		assertEquals(5, Phone.screen());
		Phone.press(6);
		Phone.press(20);
		Phone.tick(100);
		assertEquals(0, Phone.screen());
		assertNull("the menu level", GameCanvas.getPlayer());
		assertTrue(GameCanvas.isLevelReady());
	}

	@Test
	public void interruptionInTheMenuShowsThePausedScreenUntilFire() throws Exception {
		toMain();
		GameCanvas.instance.stopGame();
		GameCanvas.instance.resumeGame();
		assertTrue(GameCanvas.paused);
		Phone.press(20);
		assertFalse(GameCanvas.paused);
	}

	@Test
	public void resultsShowTheLevelCounters() throws Exception {
		Phone.play(0);
		Phone.press(20);
		// handleEvent(2, 0) ends the level; after one tick the results screen shows with string 20
		// as its hint.
		GameCanvas.handleEvent(2, 0);
		Phone.tick(100);
		assertEquals(12, Phone.screen());
		assertEquals(StringTable.get(20), screen().hint);
		Field text = Menu.class.getDeclaredField("resultText");
		text.setAccessible(true);
		String results = (String) text.get(menu());
		assertTrue(results, results.startsWith("Kills: 0\n"));
		assertTrue(results, results.indexOf("Lives used: 1 of 3") > 0);
		Phone.press(20);
		Phone.tick(100);
		assertEquals(0, Phone.screen());
	}
}
