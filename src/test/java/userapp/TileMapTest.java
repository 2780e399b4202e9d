/*
 * Checks TileMap's parsing, flag bits, movement rules, path search and camera, plus
 * GameCanvas.traceMovement, on small maps built by map(). Each map replaces the level map the
 * hidden game holds, so after the class the menu level is loaded again and waitFor polls until its
 * loading flag clears. map() writes the layout loadHeader reads: four magic bytes, four zero
 * bytes, width, height, then pairs of run length and tile value. Tile 0 is wall and tiles 1 and 2
 * are floor; tile indexes count row by row, y * width + x.
 */
package userapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules TileMap holds, on small maps built here; afterwards the menu level is loaded again.
 */
public class TileMapTest {
	private static final byte SOLID = TileMap.FLAG_SOLID;
	private static final byte SEEN = TileMap.FLAG_SEEN;

	@Before
	public void takePhone() throws Exception {
		// take starts the game once and keeps its loop at rest, so the game does not run while a
		// test changes TileMap.
		Phone.take();
	}

	@AfterClass
	public static void restoreMenuLevel() throws Exception {
		// The menu level loads in the background; waitFor checks the loading flag every 50 ms for
		// up to 60 s.
		GameCanvas.loadMenuLevel();
		Phone.waitFor("the menu level", new Phone.Condition() {
			public boolean holds() throws Exception {
				return !Phone.isLoading();
			}
		});
	}

	// loads a map given as one string of tile digits per row ("110": floor, floor, wall)
	private static void map(String... rows) {
		// Rows are joined end to end, so runs may cross row boundaries; the width comes from
		// rows[0], so every row must be as long.
		String tiles = "";
		for (int y = 0; y < rows.length; y++) {
			tiles += rows[y];
		}
		// The worst case is one run per tile: two bytes each plus the ten header bytes.
		byte[] data = new byte[10 + 2 * tiles.length()];
		System.arraycopy("AVMP".getBytes(), 0, data, 0, 4);
		data[8] = (byte) rows[0].length();
		data[9] = (byte) rows.length;
		int i = 10;
		// Each pass measures one run of equal digits: rows "110" and "001" become "110001" and the
		// runs (2, 1), (3, 0), (1, 1).
		for (int start = 0, end; start < tiles.length(); start = end) {
			for (end = start; end < tiles.length() && tiles.charAt(end) == tiles.charAt(start); end++) {
			}
			// The count is a single byte, so a run longer than 127 tiles would not fit.
			data[i++] = (byte) (end - start);
			data[i++] = (byte) (tiles.charAt(start) - '0');
		}
		// loadHeader returns the offset just past the tiles, which must be where the writing
		// stopped.
		assertEquals(i, TileMap.loadHeader(data));
	}

	@Test
	public void headerChecksMagicAndReadsRunLengthTiles() {
		byte[] data = { 'A', 'V', 'M', 'P', 0, 0, 0, 0, 3, 2, 2, 1, 1, 0, 3, 5, 9, 9 };
		// Runs (2, 1), (1, 0), (3, 5) fill the 3 by 2 map and end at 10 + 3 * 2 = 16; the trailing
		// 9, 9 is left unread.
		assertEquals("offset past the tiles", 16, TileMap.loadHeader(data));
		assertEquals(3, TileMap.getWidth());
		assertEquals(2, TileMap.getHeight());
		int[] tiles = { 1, 1, 0, 5, 5, 5 };
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(tiles[i], TileMap.getTile(i));
		}
		data[3] = 'X';
		assertEquals(-1, TileMap.loadHeader(data));
		map("110", "001");
		assertEquals("a last run of one tile", 1, TileMap.getTile(5));
	}

	@Test
	public void cameraStepsAtItsSpeedAlongTheLineToAFarTarget() {
		String[] rows = new String[30];
		// rows alternate so that no run is longer than its count byte holds
		for (int y = 0; y < rows.length; y++) {
			// Alternate rows keep every run at 30 tiles, where one digit over all 900 tiles would
			// overflow the count byte.
			rows[y] = (y % 2 == 0 ? "111111111111111111111111111111" : "222222222222222222222222222222");
		}
		map(rows);
		TileMap.setOffset(12 * 4096, 11 * 4096);
		// The screen position of the world origin, taken before and after the move, measures how
		// far the camera shifted.
		TileMap.worldToScreen(0, 0);
		int x = TileMap.cursor[0];
		int y = TileMap.cursor[1];
		// 6 tiles right and 8 down: 10 tiles away, more than one second's step
		TileMap.moveCamera(18 * 4096, 19 * 4096, 1000);
		TileMap.worldToScreen(0, 0);
		// Ten tiles away, the camera moves its one-second step along the 6:8:10 line, so x takes
		// 3/5 and y 4/5 of it; both are negative because the origin moves up and left on screen,
		// and the tolerance of 1 allows for rounding.
		double step = GameCanvas.unitSpeed * TileMap.getTileWidth();
		assertEquals(-step * 3 / 5, TileMap.cursor[0] - x, 1);
		assertEquals(-step * 4 / 5, TileMap.cursor[1] - y, 1);
	}

	@Test
	public void waypointsKeepTheLastTwoBytesOfEachRecord() {
		byte[] data = { 7, 6, 0, 9, 2, 3, 9, 4, 5, 99 };
		// From offset 1 come the bytes 6, 0, then the records (9, 2, 3) and (9, 4, 5); 9 is the
		// offset past them, leaving 99 unread.
		assertEquals(9, TileMap.loadWaypoints(data, 1));
		assertTrue(TileMap.selectWaypoint(1));
		assertEquals(4, TileMap.cursor[0]);
		assertEquals(5, TileMap.cursor[1]);
		assertTrue(TileMap.selectWaypoint(0));
		assertEquals(2, TileMap.cursor[0]);
		assertEquals(3, TileMap.cursor[1]);
		assertFalse(TileMap.selectWaypoint(2));
		assertFalse(TileMap.selectWaypoint(-1));
	}

	@Test
	public void lookupTableEntriesStartAtTheirOffsets() {
		byte[] data = { 7, 2, 2, 3, 10, 11, 12, 13, 20, 21, 22, 23, 24, 25, 99 };
		// From offset 1: a count of 2, the tile counts 2 and 3, then (x, y) pairs, two for region
		// 0 and three for region 1, ending at 1 + 1 + 2 + 10 = 14.
		assertEquals(14, TileMap.loadLookupTable(data, 1));
		assertEquals(2, TileMap.getRegionTileCount(0));
		assertEquals(3, TileMap.getRegionTileCount(1));
		assertEquals(12, TileMap.getRegionTileX(0, 1));
		assertEquals(13, TileMap.getRegionTileY(0, 1));
		assertEquals(20, TileMap.getRegionTileX(1, 0));
		assertEquals(24, TileMap.getRegionTileX(1, 2));
		assertEquals(25, TileMap.getRegionTileY(1, 2));
	}

	@Test
	public void flagsOfEvenAndOddTilesAreIndependent() {
		map("111", "111");
		// setFlag takes x and y while hasFlag takes the tile index, so (0, 1) on this 3-wide map
		// is index 3.
		TileMap.setFlag(0, 0, SOLID);
		TileMap.setFlag(1, 0, SOLID);
		TileMap.setFlag(1, 0, SEEN);
		TileMap.setFlag(0, 1, SEEN);
		assertTrue(TileMap.hasFlag(0, SOLID));
		assertFalse(TileMap.hasFlag(0, SEEN));
		assertTrue(TileMap.hasFlag(1, (byte) (SOLID | SEEN)));
		// hasFlag with several bits holds only when all of them are set.
		assertFalse("every bit asked", TileMap.hasFlag(0, (byte) (SOLID | SEEN)));
		assertTrue("y counts rows", TileMap.hasFlag(3, SEEN));
		assertFalse(TileMap.hasFlag(2, SEEN));
		TileMap.clearFlag(0, 0, SOLID);
		assertFalse(TileMap.hasFlag(0, SOLID));
		assertTrue(TileMap.hasFlag(1, SOLID));
		TileMap.setFlag(0, 0, SEEN);
		TileMap.clearFlag(1, 0, SEEN);
		assertFalse(TileMap.hasFlag(1, SEEN));
		assertTrue(TileMap.hasFlag(1, SOLID));
		assertTrue(TileMap.hasFlag(0, SEEN));
	}

	@Test
	public void wallsSolidTilesAndTheMapEdgeBlockMoves() {
		map("110", "111");
		// In rows "110" and "111" tile 2 is wall; a SOLID flag blocks like a wall, a move within
		// one tile is allowed, and indexes outside the six tiles are refused, even 6, right after
		// the last.
		assertTrue(TileMap.canMoveBetween(0, 1));
		assertFalse("into a wall", TileMap.canMoveBetween(1, 2));
		assertFalse("out of a wall", TileMap.canMoveBetween(2, 1));
		TileMap.setFlag(1, 1, SOLID);
		assertFalse(TileMap.canMoveBetween(3, 4));
		assertFalse(TileMap.canMoveBetween(4, 3));
		assertTrue("same tile", TileMap.canMoveBetween(4, 4));
		assertFalse(TileMap.canMoveBetween(0, -1));
		assertFalse(TileMap.canMoveBetween(5, 6));
	}

	@Test
	public void findDirectionGivesTheFirstStep() {
		map("111", "111", "111");
		// Directions are 0 east, 1 west, 2 south and 3 north; -1 means no step, here because start
		// and target match.
		assertEquals("east", 0, TileMap.findDirection(1, 1, 2, 1));
		assertEquals("west", 1, TileMap.findDirection(1, 1, 0, 1));
		assertEquals("south", 2, TileMap.findDirection(1, 1, 1, 2));
		assertEquals("north", 3, TileMap.findDirection(1, 1, 1, 0));
		assertEquals("already there", -1, TileMap.findDirection(1, 1, 1, 1));
	}

	@Test
	public void findDirectionGoesAroundWallsAndSeenTiles() {
		map("111", "001", "111");
		// Only (2, 1) crosses the middle row, so the first step from (0, 2) is east.
		assertEquals("east round the wall", 0, TileMap.findDirection(0, 2, 0, 0));
		map("111", "000", "111");
		assertEquals("walled off", -1, TileMap.findDirection(0, 2, 0, 0));
		map("111", "111", "000");
		assertEquals(0, TileMap.findDirection(0, 1, 2, 1));
		// A SEEN tile blocks the search like a wall, so the path goes round it through row 0,
		// north first.
		TileMap.setFlag(1, 1, SEEN);
		assertEquals("north round the seen tile", 3, TileMap.findDirection(0, 1, 2, 1));
	}

	@Test
	public void findDirectionSearchesOnlyToItsDepth() {
		map("111111111111111111111111111111");
		// A target 20 tiles away is found and one 29 away is not, so the search depth lies between
		// them.
		assertEquals(1, TileMap.findDirection(20, 0, 0, 0));
		assertEquals(-1, TileMap.findDirection(29, 0, 0, 0));
	}

	@Test
	public void traceMovementStopsAtTheWall() {
		// Walls stand at (3, 1) and (0, 3); the first two arguments are the start, the next two
		// where the move would end, and cursor receives where it does end.
		map("1111", "1110", "1111", "0111");
		assertFalse(GameCanvas.traceMovement(2048, 6144, 3 * 4096, 0, true));
		// 10240 is 2.5 tiles, half a tile short of the wall in column 3, so the centre stops where
		// the sprite's edge meets the wall.
		assertEquals("up to the wall's edge", 10240, TileMap.cursor[0]);
		assertEquals(0, TileMap.cursor[1]);
		assertFalse(GameCanvas.traceMovement(2048, 2048, 0, 3 * 4096, true));
		assertEquals(0, TileMap.cursor[0]);
		assertEquals(10240, TileMap.cursor[1]);
		// A move that meets no wall ends at its target and returns true.
		assertTrue(GameCanvas.traceMovement(2048, 6144, 8000, 1000, true));
		assertEquals(8000, TileMap.cursor[0]);
		assertEquals(1000, TileMap.cursor[1]);
		// With the last argument false, the same blocked move still returns false.
		assertFalse(GameCanvas.traceMovement(2048, 6144, 3 * 4096, 0, false));
	}
}
