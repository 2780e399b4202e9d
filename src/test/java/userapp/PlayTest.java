/*
 * Plays level 0 through Phone with the canvas hidden: setup loads the level and fires past its
 * briefing, then each test moves sprites, holds keys, ticks time and checks positions, tile flags
 * and GameCanvas's counters. Positions are fixed point with 4096 units per tile, so n * 4096 +
 * 2048 is the centre of tile n. Each test starts from a fresh load of the level, while the
 * counters and saved progress are statics of GameCanvas.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import portinglib.Resources;

/**
 * Level 0 played through GameCanvas as the phone runs it: the player starts at tile (4, 4) in the
 * left room, the door stands at (7, 3) over its doorway (7, 4), an alien waits at (10, 4).
 */
public class PlayTest {
	/**
	 * Index of tile (7, 4) counted row by row on a map 16 tiles wide: 4 * 16 + 7 = 71.
	 */
	private static final int DOORWAY = 4 * 16 + 7;

	@Before
	public void startLevel() throws Exception {
		Phone.take();
		Phone.play(0);
		assertNotNull("the briefing", GameCanvas.getLevelMessage());
		Phone.press(20);
		assertNull(GameCanvas.getLevelMessage());
	}

	private static int tileX(Sprite s) {
		return GameCanvas.floorToTile(s.getX());
	}

	@Test
	public void playerWalksAndWallsBlock() throws Exception {
		Sprite player = GameCanvas.getPlayer();
		Phone.hold(6, 400);
		// 18432 is the centre of row 4, where the player starts, so a larger y means he moved
		// down.
		assertTrue("moved down", player.getY() > 4 * 4096 + 2048);
		Phone.hold(2, 3000);
		// Key 2 walks left and key 1 walks up; three seconds of each ends against the wall.
		assertEquals("stopped by the left wall", 1, tileX(player));
		Phone.hold(1, 3000);
		assertEquals("stopped by the top wall", 1, GameCanvas.floorToTile(player.getY()));
	}

	@Test
	public void doorBlocksUntilOpenedByApproach() throws Exception {
		assertTrue(TileMap.hasFlag(DOORWAY, TileMap.FLAG_SOLID));
		assertFalse(TileMap.canMoveBetween(DOORWAY - 1, DOORWAY));
		// the aliens, shut in the corner wall, would keep the door open
		GameCanvas.getSprite(2).place(15 * 4096 + 2048, 11 * 4096 + 2048, 0);
		GameCanvas.getSprite(3).place(15 * 4096 + 2048, 11 * 4096 + 2048, 0);
		Sprite player = GameCanvas.getPlayer();
		// The player stands one tile west of the doorway; a second of ticks lets the door open,
		// and key 5 then walks him east past column 8.
		player.place(6 * 4096 + 2048, 4 * 4096 + 2048, 2);
		Phone.tick(1000);
		assertFalse("open", TileMap.hasFlag(DOORWAY, TileMap.FLAG_SOLID));
		Phone.hold(5, 1000);
		assertTrue("walked through", tileX(player) >= 8);
		Phone.tick(1000);
		assertTrue("closed again", TileMap.hasFlag(DOORWAY, TileMap.FLAG_SOLID));
	}

	@Test
	public void fireKillsTheMarkedEnemyAndEnemiesHitBack() throws Exception {
		Sprite player = GameCanvas.getPlayer();
		Sprite alien = GameCanvas.getSprite(2);
		assertTrue(player.isEnemyOf(alien));
		// Two tiles from the alien at (10, 4), close enough for it to reach and wound the player
		// within 1.5 s.
		player.place(8 * 4096 + 2048, 4 * 4096 + 2048, 2);
		Phone.tick(1500);
		assertTrue("the alien came and bit", player.isWounded());
		assertSame("marked", alien, player.getLinked(0));
		Phone.hold(20, 1500);
		// The kill shows either as the removed flag or as an emptied sprite slot.
		assertTrue(alien.isRemoved() || GameCanvas.getSprite(2) == null);
		assertEquals(1, GameCanvas.killCount);
		assertEquals(GameCanvas.unitCost[9], GameCanvas.scoreEarned);
	}

	@Test
	public void pickupHealsOnce() throws Exception {
		// Map records are four ints each, type first, then x and y; this finds the first record of
		// type 0, the health pickup.
		int[] records = GameCanvas.getMapRecords();
		int i = 0;
		while (records[i] != 0) {
			i += 4;
		}
		Sprite player = GameCanvas.getPlayer();
		player.hit(60, null);
		player.place(records[i + 1], records[i + 2], 0);
		Phone.tick(100);
		// The pickup heals half of maximum health: with a maximum of 100, 100 - 60 + 50 = 90; the
		// taken record's type becomes -1.
		assertEquals(player.getMaxHealth() - 60 + player.getMaxHealth() / 2, player.getHealth());
		assertEquals(-1, records[i]);
		assertEquals(1, GameCanvas.pickupsTaken);
	}

	@Test
	public void cloakHidesUntilTheChargeRunsOutAndChargePointsRefill() throws Exception {
		Sprite player = GameCanvas.getPlayer();
		Sprite alien = GameCanvas.getSprite(2);
		player.place(8 * 4096 + 2048, 4 * 4096 + 2048, 2);
		// Key 49 turns on the cloak; 3000 ms of ticks use up its charge.
		Phone.press(49);
		assertTrue(player.isSpecialActive());
		assertFalse("cloaked", alien.canSee(player));
		Phone.tick(3000);
		assertFalse("out of charge", player.isSpecialActive());
		assertTrue(alien.canSee(player));

		int[] records = GameCanvas.getMapRecords();
		int i = 0;
		while (records[i] != 1) {
			i += 4;
		}
		player.place(records[i + 1], records[i + 2], 0);
		Phone.tick(500);
		// The fourth int of a charge point is below 200 once it has given charge.
		assertTrue("the point gave charge", records[i + 3] < 200);
		Phone.press(49);
		assertTrue(player.isSpecialActive());
	}

	@Test
	public void deathRespawnsThenLoses() throws Exception {
		Sprite player = GameCanvas.getPlayer();
		for (int life = 1; life <= 2; life++) {
			// Each death happens away from the start, at tile (2, 2), so the respawn shows as a
			// move back to column 4 with full health.
			player.place(2 * 4096 + 2048, 2 * 4096 + 2048, 0);
			player.hit(1000, null);
			Phone.tick(1000);
			assertSame(player, GameCanvas.getPlayer());
			assertEquals("back at the start", 4, tileX(player));
			assertEquals(player.getMaxHealth(), player.getHealth());
			assertEquals(life, GameCanvas.respawnCount);
		}
		// The third death brings no respawn: the level ends lost and the results screen opens.
		player.hit(1000, null);
		Phone.tick(1000);
		assertNull(GameCanvas.getPlayer());
		assertFalse(GameCanvas.won);
		assertEquals(GameCanvas.STATE_IDLE, GameCanvas.gameState);
		assertEquals("results", 12, Phone.screen());
	}

	@Test
	public void clearingTheEnemiesWinsUnlocksAndSaves() throws Exception {
		// Progress is reset first, so the unlocked level of 1 and the stored 1 can only come from
		// this win.
		GameCanvas.resetProgress();
		GameCanvas.getSprite(2).hit(1000, null);
		GameCanvas.getSprite(3).hit(1000, null);
		GameCanvas.getSprite(3).place(9 * 4096 + 2048, 4 * 4096 + 2048, 0);
		GameCanvas.getSprite(2).place(9 * 4096 + 2048, 5 * 4096 + 2048, 0);
		GameCanvas.getPlayer().place(8 * 4096 + 2048, 4 * 4096 + 2048, 0);
		Phone.tick(1500);
		assertTrue(GameCanvas.won);
		assertEquals(1, GameCanvas.unlockedLevel);
		assertEquals(1, Resources.load(100)[0]);
		assertEquals("results", 12, Phone.screen());
	}
}
