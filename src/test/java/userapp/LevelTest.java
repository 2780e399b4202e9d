/*
 * Loads each level through Phone.play and checks the sprites and map records it sets up, then
 * drives level scripts forward with Phone.tick and key presses. count tallies sprites by type, or
 * enemies of the player when type is negative.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The levels loaded through the game's readers, and their scripts run by the game.
 */
public class LevelTest {

	@Before
	public void takePhone() throws Exception {
		Phone.take();
	}

	private static int count(int type, boolean enemies) {
		int n = 0;
		for (int i = 0; i < GameCanvas.MAX_SPRITES; i++) {
			Sprite s = GameCanvas.getSprite(i);
			// With a negative type and enemies false, nothing is counted.
			if ((s != null) && ((type < 0) ? (enemies && GameCanvas.getPlayer().isEnemyOf(s)) : (s.getType() == type))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void everyLevelLoadsWithPlayerDoorEnemiesPickupAndChargePoint() throws Exception {
		for (int level = 0; level < GameCanvas.levelMapIds.length; level++) {
			Phone.play(level);
			assertTrue("level " + level, GameCanvas.isLevelReady());
			assertNotNull("briefing " + level, GameCanvas.getLevelMessage());
			assertNotNull(GameCanvas.getPlayer());
			assertTrue(count(Sprite.TYPE_DOOR, false) > 0);
			assertTrue(count(-1, true) > 0);
			boolean pickup = false;
			boolean charge = false;
			int[] records = GameCanvas.getMapRecords();
			// Map records are four ints each, the first being the record's code: 0 for a pickup, 1
			// or 4 for a charge point.
			for (int i = 0; i < records.length; i += 4) {
				pickup |= records[i] == 0;
				charge |= (records[i] == 1) || (records[i] == 4);
			}
			assertTrue(pickup && charge);
		}
		GameCanvas.loadMenuLevel();
		// The menu level becomes ready only after ticks run.
		Phone.tick(50);
		assertTrue(GameCanvas.isLevelReady());
		assertEquals("the menu level has no player", null, GameCanvas.getPlayer());
	}

	@Test
	public void scriptSpawnsReinforcementsOnTime() throws Exception {
		Phone.play(4);
		// Key code 20 is pressed after the load, and again below after the warning.
		Phone.press(20);
		int enemies = count(-1, true);
		// Nothing arrives in the first 29000; the first reinforcement comes by 31000, and the
		// second within 1000 after the warning is passed.
		Phone.tick(29000);
		assertEquals(enemies, count(-1, true));
		Phone.tick(2000);
		assertNotNull("the warning stops the game", GameCanvas.getLevelMessage());
		assertEquals(enemies + 1, count(-1, true));
		Phone.press(20);
		Phone.tick(1000);
		assertEquals(enemies + 2, count(-1, true));
	}

	@Test
	public void timerRunningOutLosesOrWinsAsTheScriptSays() throws Exception {
		Phone.play(2);
		Phone.press(20);
		assertTrue((Boolean) Phone.read("timerActive"));
		// Two minutes, give or take one second.
		assertEquals(2 * 60 * 1000, ((Integer) Phone.read("timerMs")).intValue(), 1000);
		// Cut to 100, so a 200 tick runs the timer out.
		Phone.write("timerMs", new Integer(100));
		Phone.tick(200);
		assertFalse(GameCanvas.won);
		assertEquals(12, Phone.screen());

		Phone.play(7);
		Phone.press(20);
		Phone.write("timerMs", new Integer(100));
		Phone.tick(200);
		assertTrue("level 8 is won by holding out", GameCanvas.won);
	}
}
