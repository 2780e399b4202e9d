/*
 * Keeps the level grid and the camera as static state. loadHeader, loadWaypoints and
 * loadLookupTable each read a section of a byte array and return the offset just past it. Per-tile
 * flags are packed two per byte, and findDirection runs a depth-limited breadth-first search to
 * choose a first step. Positions are world units of 4096 per tile; the coordinate converters write
 * into the shared cursor array, which must be read before the next conversion. renderAll draws
 * floor, markers, sprites, effects, feature objects and the player overlay in that order.
 */
package userapp;

final class TileMap {
	public static final int TILE_EMPTY = 0;
	public static final int TILE_WALL = 3;
	public static final int TILE_DOOR = 1;
	public static final int TILE_BLOCKED = 2;

	public static final byte FLAG_SOLID = 0x01;
	public static final byte FLAG_VISITED = 0x02;
	public static final byte FLAG_SEEN = 0x04;

	/**
	 * These are read from renderer images 0 and 23 when the class initialises, so those images
	 * must exist before TileMap is first touched.
	 */
	public static final int TILE_PIXEL_WIDTH = portinglib.Renderer.imageWidth(0);
	public static final int TILE_PIXEL_HEIGHT = portinglib.Renderer.imageHeight(0);
	public static final int TILE_SCALED_WIDTH = portinglib.Renderer.imageWidth(23);
	public static final int TILE_SCALED_HEIGHT = portinglib.Renderer.imageHeight(23);
	/**
	 * Depth cap for findDirection; the two frontier arrays are sized at four times this value.
	 */
	public static final int MAX_PATH_STEPS = 24;
	public static final int MAX_MARKER_TYPE = 23;

	public static final int DIR_EAST = 0;
	public static final int DIR_WEST = 1;
	public static final int DIR_SOUTH = 2;
	public static final int DIR_NORTH = 3;

	public static final int MARK_ONE = 1;
	public static final int MARK_TWO = 2;
	public static final int MARK_FOUR = 4;
	public static final int MARK_FIVE = 5;
	public static final int MARK_SIX = 6;

	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR = 4;
	public static final int KIND_FIVE = 5;
	public static final int KIND_SIX = 6;

	/**
	 * Shared output of selectWaypoint and every coordinate conversion, with [0] holding x and [1]
	 * holding y. It is overwritten by the next call, including the calls made inside isInView and
	 * the render methods.
	 */
	public static int cursor[] = new int[2];

	private static int mapWidth = 0; // map width in tiles
	private static int mapHeight = 0; // map height in tiles
	private static byte tileData[] = null; // floor tile indices
	private static byte lookupScratch[] = null;
	private static byte flagBits[] = null; // packed tile flags (2 tiles per byte)
	private static byte distances[] = null; // breadth-first path distance values
	private static byte waypointData[] = null; // waypoint coordinate pairs
	private static int waypointCount = 0; // number of waypoints
	private static byte lookupData[] = null; // lookup table entry data
	private static int lookupLength = 0; // number of lookup table entries
	private static byte lookupValues[] = null; // entry lengths
	private static short lookupOffsets[] = null; // entry offsets into lookupData

	private static int searchDepth = MAX_PATH_STEPS;
	/**
	 * Each breadth-first level is held in one of two arrays that swap roles every level.
	 */
	private static int frontierSize = searchDepth * 4;
	private static short frontier[] = new short[frontierSize];
	private static short frontierNext[] = new short[frontierSize];
	/**
	 * Tile index the search is trying to reach; expandFrontier sets targetReached when it enqueues
	 * this tile.
	 */
	private static int searchTarget = 0;
	private static boolean targetReached = false;

	private static int viewX, viewY, viewWidth, viewHeight;
	/**
	 * Extra pixel margins that isNearView adds around the viewport.
	 */
	private static int minScrollX = -30, minScrollY = -30, maxScrollX = 30, maxScrollY = 30;
	private static int scrollX = 0, scrollY = 0;
	private static int targetX = 0, targetY = 0;

	/**
	 * Set by setSprites; renderAll and the object accessors index these arrays, so they must be
	 * set before drawing.
	 */
	private static Sprite[] sprites = null;
	private static Effect[] effects = null;
	private static int renderMode = 2;

	// map data accessors
	static int getWidth() {
		return mapWidth;
	}

	static int getHeight() {
		return mapHeight;
	}

	static int getTile(int index) {
		// The & 0xff reads the stored byte as 0..255, so tile values above 127 do not come back
		// negative.
		return tileData[index] & 0xff;
	}

	static int getTileAt(int x, int y) {
		// Tiles are stored row by row: a tile at (x, y) sits at y * width + x.
		return getTile(y * mapWidth + x);
	}

	static int tileFromPixel(int pixelX, int pixelY) {
		// Coordinates are world units of 4096 per tile; anything outside the map yields -1 instead
		// of an index.
		if (pixelX < 0 || pixelY < 0 || pixelX >= mapWidth * 4096 || pixelY >= mapHeight * 4096) {
			return -1;
		}
		return GameCanvas.floorToTile(pixelY) * mapWidth + GameCanvas.floorToTile(pixelX);
	}

	/**
	 * Parses the 'AVMP' magic, skips four bytes, reads the width and height bytes and then the
	 * run-length tiles. It returns the offset just past the tiles, or -1 on a wrong magic, and
	 * allocates the flag and distance arrays for the new size.
	 */
	static int loadHeader(byte data[]) {
		byte magic[] = new byte[256];
		int count;
		int i = 0;
		magic[0] = data[i++];
		magic[1] = data[i++];
		magic[2] = data[i++];
		magic[3] = data[i++];
		if (magic[0] != 'A' || magic[1] != 'V' || magic[2] != 'M' || magic[3] != 'P') {
			return -1;
		}
		i += 4;

		mapWidth = data[i++];
		mapHeight = data[i++];

		int size = mapWidth * mapHeight;
		tileData = new byte[size];
		int index = 0;

		// run-length encoded tiles: count byte followed by tile byte
		do {
			// Example: the bytes 3, 7 write tile 7 into the next three cells; the loop stops once
			// index reaches width * height.
			count = data[i++] & 0xFF;
			byte tile = data[i++];

			for (int j = 0; j < count; j++) {
				tileData[index++] = tile;
			}
		} while (index < size);

		// Two tiles share each flag byte, so the size rounds up: a 3x3 map has 9 tiles and needs
		// (9 + 1) >> 1 = 5 bytes.
		flagBits = new byte[mapWidth * mapHeight + 1 >> 1];
		distances = new byte[mapWidth * mapHeight];
		return i;
	}

	/**
	 * findDirection reads distances, so allocateFlags or a new loadHeader must run before the next
	 * search.
	 */
	static void releaseFlags() {
		distances = null;
	}

	static void allocateFlags() {
		int size = mapWidth * mapHeight;
		distances = new byte[size];
	}

	static void onTick() {
	}

	/**
	 * Loads what the map draws: the tile frames up to the door frames 23 and 24, the markers 572
	 * to 579 and the arrows 596 to 603.
	 */
	static void loadGraphics() {
		for (int i = 0; i <= 24; i++) {
			portinglib.Renderer.loadImage(i);
		}
		for (int i = 572; i <= 579; i++) {
			portinglib.Renderer.loadImage(i);
		}
		for (int i = 596; i <= 603; i++) {
			portinglib.Renderer.loadImage(i);
		}
	}

	static int loadWaypoints(byte data[], int i) {
		// The count is a little-endian 16-bit byte length, and each waypoint record takes three
		// bytes. Example: the bytes 9, 0 give 3 waypoints and 6 stored bytes.
		waypointCount = (data[i] & 0xff) + (data[i + 1] & 0xff) * 256;
		waypointCount /= 3;
		waypointData = new byte[2 * waypointCount];
		int j = 0;
		i += 2;
		// each 3-byte record keeps only its last two bytes
		while (j < waypointCount * 2) {
			waypointData[j] = data[i + 1];
			waypointData[j + 1] = data[i + 2];
			j += 2;
			i += 3;
		}
		return i;
	}

	/**
	 * Reads a count byte N, then N per-entry pair counts, then all coordinate pairs back to back.
	 * lookupOffsets[e] is entry e's byte offset into lookupData. Example: counts 2 and 3 give
	 * offsets 0 and 4, and 10 data bytes. A count of 0 consumes only that byte and leaves the
	 * earlier tables in place.
	 */
	static int loadLookupTable(byte data[], int index) {
		short pairs = 0;
		lookupLength = data[index++] & 0xFF;
		if (lookupLength == 0) {
			return index;
		}
		lookupValues = new byte[lookupLength];
		System.arraycopy(data, index, lookupValues, 0, lookupLength);
		lookupOffsets = new short[lookupLength];
		for (int i = 0; i < lookupLength; i++) {
			lookupOffsets[i] = (short)(pairs * 2);
			pairs += data[index] & 0xFF;
			index++;
		}
		lookupData = new byte[pairs * 2];
		System.arraycopy(data, index, lookupData, 0, pairs * 2);
		index += pairs * 2;
		return index;
	}

	/**
	 * Odd tile indexes use the high nibble and even ones the low nibble of byte index >> 1, so
	 * only the low four bits of flag count. This only ORs bits in; clearFlag removes them.
	 */
	static void setFlag(int x, int y, byte flag) {
		int index = y * mapWidth + x;
		if ((index & 0x1) == 1) {
			flagBits[index >> 1] |= flag << 4;
		} else {
			flagBits[index >> 1] |= flag;
		}
	}

	static void clearFlag(int x, int y, byte flag) {
		int index = y * mapWidth + x;

		if ((index & 0x1) == 1) {
			flagBits[index >> 1] &= (~ (flag << 4));
		} else {
			flagBits[index >> 1] &= (~ flag);
		}
	}

	static boolean hasFlag(int index, byte flag) {
		boolean flagFound = false;

		if ((index & 0x1) == 1) {
			// Returns true only if every bit in flag is set, so a combined mask needs all of its
			// bits present.
			flagFound = ((flagBits[index >> 1] >> 4) & flag) == flag;
		} else {
			flagFound = (flagBits[index >> 1] & 0x0f & flag) == flag;
		}
		return flagFound;
	}

	static int prevIndex(int index) {
		return index - 1;
	}

	static int getRegionTileCount(int index) {
		return lookupValues[index];
	}

	/**
	 * The i-th pair of entry e starts at lookupOffsets[e] + 2i, with x first and y second.
	 */
	static int getRegionTileX(int entry, int index) {
		return lookupData[lookupOffsets[entry] + index * 2];
	}

	static int getRegionTileY(int entry, int index) {
		return lookupData[lookupOffsets[entry] + index * 2 + 1];
	}

	/**
	 * On success the waypoint's two coordinates are left in cursor; an out-of-range index leaves
	 * cursor untouched.
	 */
	static boolean selectWaypoint(int index) {
		if (index < 0 || index >= waypointCount) {
			return false;
		} else {
			cursor[0] = waypointData[2 * index];
			cursor[1] = waypointData[2 * index + 1];
			return true;
		}
	}

	/**
	 * The same tile always counts as movable, even when solid. Otherwise both tiles must lie in
	 * the grid, lack FLAG_SOLID and not be TILE_EMPTY. Adjacency is not checked.
	 */
	static boolean canMoveBetween(int srcIndex, int dstIndex) {
		if (srcIndex < 0 || dstIndex < 0 || srcIndex >= mapWidth * mapHeight || dstIndex >= mapWidth * mapHeight) {
			return false;
		}
		if (srcIndex == dstIndex) {
			return true;
		}
		// we can't move to a solid tile
		if (hasFlag(dstIndex, FLAG_SOLID)) {
			return false;
		}
		// we can't move from a solid tile
		if (hasFlag(srcIndex, FLAG_SOLID)) {
			return false;
		}
		return getTile(srcIndex) != TILE_EMPTY && getTile(dstIndex) != TILE_EMPTY;
	}

	/**
	 * Returns the DIR_ value of the first step from (sx, sy) toward (tx, ty). It returns -1 when
	 * already there, or when the start is not reached within searchDepth - 1 steps, which includes
	 * an unreachable start. The flood runs outward from the destination, so any neighbour of the
	 * start holding one less distance is one step closer.
	 */
	static int findDirection(int sx, int sy, int tx, int ty) {
		// if we're already there, return -1 to
		// indicate that
		if (sx == tx && sy == ty) {
			return -1;
		}

		int dir = -1;
		// the search runs backwards from the destination until it
		// reaches the starting tile
		searchTarget = sx + sy * mapWidth;
		int start = tx + ty * mapWidth;

		// zero the distance map; the distance values also
		// mark the tiles that have been visited.
		int numDist = distances.length;
		for (int i = 0; i < numDist; i++) {
			distances[i] = 0;
		}

		targetReached = false;
		int ptr = 0; // write position in frontierNext
		int depth = 1; // distance value of the destination tile
		int frontierLength = 0; // number of tiles to visit in frontier

		frontierNext[ptr++] = (short)start;
		// The destination gets distance 1 rather than 0, because 0 marks an unvisited tile.
		distances[frontierNext[0] & 0xffff] = (byte)depth;

		do {
			// advance to the next depth level
			depth++;
			if (depth > searchDepth) {
				return -1;
			}

			// switch the frontier and frontierNext arrays.
			// this way, when we start adding to frontierNext,
			// we'll be reusing the old frontier array
			short temp[] = frontier;
			frontier = frontierNext;
			frontierNext = temp;

			frontierLength = ptr;
			ptr = 0;
			// ok, start visiting the nodes.
			int i = frontierLength;
			// Expansion stops as soon as the start tile is reached; the rest of this level is not
			// needed.
			while (--i >= 0 && !targetReached) {
				int next = frontier[i] & 0xffff;
				ptr = expandFrontier(next, DIR_NORTH, depth, frontierNext, ptr);
				ptr = expandFrontier(next, DIR_EAST, depth, frontierNext, ptr);
				ptr = expandFrontier(next, DIR_SOUTH, depth, frontierNext, ptr);
				ptr = expandFrontier(next, DIR_WEST, depth, frontierNext, ptr);
			}
		} while (!targetReached);

		// Example: if the start got distance 5, a neighbour holding 4 is a shortest first step.
		// Neighbours are tried in the order E, W, S, N, so ties go to the lowest direction index.
		for (int index = 0; index < 4; index++) {
			int newPos = neighbor(searchTarget, index);
			if (newPos != -1 && distances[newPos] == depth - 1) {
				dir = index;
				break;
			}
		}
		return dir;
	}

	static int expandFrontier(int current, int dir, int depth, short frontierNext[],
			int ptr) {
		int newPos = neighbor(current, dir);
		// The start tile is accepted without the walkability test, so a unit standing on a
		// FLAG_SEEN or empty tile still gets a direction. The test applies to the tile being
		// entered, not the one expanded from.
		if ((newPos != -1) && (distances[newPos] == 0) && ((newPos == searchTarget) || isWalkableNeighbor(current, dir))) {
			distances[newPos] = (byte)depth;
			frontierNext[ptr++] = (short)newPos;
			if (newPos == searchTarget) {
				targetReached = true;
			}
		}
		return ptr;
	}

	static int neighbor(int number, int neighbor) {
		switch (neighbor) {
		// Each case returns -1 at a map edge; east and west test the column with a modulo so a
		// step never wraps onto the next row.
		case DIR_EAST: return (number % mapWidth) != (mapWidth - 1) ? number + 1 : -1;
		case DIR_WEST: return (number % mapWidth) != 0 ? number - 1 : -1;
		case DIR_SOUTH: return number < mapWidth * (mapHeight - 1) ? number + mapWidth : -1;
		case DIR_NORTH: return number >= mapWidth ? number - mapWidth : -1;
		default: return -1;
		}
	}

	/**
	 * FLAG_SOLID is not consulted here; during a search only FLAG_SEEN and an empty tile block
	 * passage.
	 */
	static boolean isWalkableNeighbor(int number, int neighbor) {
		int otherSquare = neighbor(number, neighbor);
		// the neighbor is not valid
		if (otherSquare == -1) {
			return false;
		}
		// neighbor carries FLAG_SEEN and can't be entered
		if (hasFlag(otherSquare, FLAG_SEEN)) {
			return false;
		}
		return getTile(otherSquare) != TILE_EMPTY;
	}

	TileMap() {
		viewX = viewY = 0;
	}

	static void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	static void setSprites(Sprite[] s, Effect[] e) {
		sprites = s;
		effects = e;
	}

	static int getViewPixelWidth() {
		// Width of the whole map in screen pixels.
		return getWidth() * TILE_PIXEL_WIDTH;
	}

	static int getViewPixelHeight() {
		return getHeight() * TILE_PIXEL_HEIGHT;
	}

	static void setRenderMode(int mode) {
		renderMode = mode;
	}

	static int getRenderMode() {
		return renderMode;
	}

	static int getTileWidth() {
		return TILE_PIXEL_WIDTH;
	}

	static int getTileHeight() {
		return TILE_PIXEL_HEIGHT;
	}

	static void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	static void moveTowardTarget(int time) {
		// Uses whatever point the last setTarget stored, which starts as (0, 0).
		moveCamera(targetX, targetY, time);
	}

	/**
	 * Moves the clamped camera toward (x, y) by at most unitSpeed tiles per second of elapsed time
	 * (in ms). fixedSqrt runs only when fixedSquare of the limit is below the summed fixedSquares
	 * of dx and dy; then dx and dy are rescaled by maxDistance / z. Example: unitSpeed 2 and time
	 * 500 give 2 * 4096 * 500 / 1000 = 4096, one tile.
	 */
	static void moveCamera(int x, int y, int time) {
		x = clampCameraX(x);
		y = clampCameraY(y);
		int dx = x - scrollX;
		int dy = y - scrollY;

		int maxDistance = GameCanvas.unitSpeed * 4096 * time / 1000;
		int distance = GameCanvas.fixedSquare(dx) + GameCanvas.fixedSquare(dy);

		if (GameCanvas.fixedSquare(maxDistance) < distance) {
			int z = GameCanvas.fixedSqrt(distance);
			dx = dx * maxDistance / z;
			dy = dy * maxDistance / z;
		}
		scrollX += dx;
		scrollY += dy;
	}

	static void panBy(int directions, int time) {
		// Example: unitRange 4 and 250 ms give 4096, one tile of travel. Opposite direction bits
		// cancel out, and clamping afterwards keeps the view on the map.
		int movement = GameCanvas.unitRange * 4096 * time / 1000;

		// up
		if ((directions & 1) != 0) {
			scrollY -= movement;
		}
		// down
		if ((directions & 2) != 0) {
			scrollY += movement;
		}
		// left
		if ((directions & 4) != 0) {
			scrollX -= movement;
		}
		// right
		if ((directions & 8) != 0) {
			scrollX += movement;
		}
		scrollX = clampCameraX(scrollX);
		scrollY = clampCameraY(scrollY);
	}

	static int getFeature(int x, int y) {
		// Only cells whose low byte is 5 carry an object index, held in bits 8 to 15; every other
		// cell gives -1.
		int tile = GameCanvas.tileAt(x, y);
		if ((tile & 0xff) == 5) {
			return (tile >> 8) & 0xff;
		}
		return -1;

	}

	static int getObjectFrame(int object) {
		return sprites[object].getProgress();
	}

	static int getObjectDirection(int object) {
		// Sprite direction 0 becomes 2 and 2 becomes 1, while any other value becomes 0, which
		// renderObjects skips.
		switch (sprites[object].getDirection()) {
		case 0: return 2;

		case 2: return 1;
		}
		return 0;

	}

	static int getObjectX(int i) {
		return sprites[i].getX();
	}

	static int getObjectY(int i) {
		return sprites[i].getY();
	}

	static void setOffset(int x, int y) {
		// Sets the camera directly, without the clamping that moveCamera and panBy apply.
		scrollX = x;
		scrollY = y;
	}

	static void worldToScreen(int x, int y) {
		// The world offset from the camera is scaled by the tile's pixel size, and viewX +
		// viewWidth / 2 is added so that positions are measured from the viewport centre.
		cursor[0] = GameCanvas.floorToTile((x - scrollX) * TILE_PIXEL_WIDTH) + viewX + viewWidth / 2;
		cursor[1] = GameCanvas.floorToTile((y - scrollY) * TILE_PIXEL_HEIGHT) + viewY + viewHeight / 2;
	}

	static void screenToWorld(int x, int y) {
		// This is the inverse mapping. Example: with 32-pixel tiles, a point 16 pixels right of
		// centre gives scrollX + 16 * 4096 / 32 = scrollX + 2048, half a tile.
		cursor[0] = scrollX + (x - viewX - viewWidth / 2) * 4096 / TILE_PIXEL_WIDTH;
		cursor[1] = scrollY + (y - viewY - viewHeight / 2) * 4096 / TILE_PIXEL_HEIGHT;
	}

	static void worldToScreenScaled(int x, int y) {
		// Same mapping as worldToScreen, but scaled by the TILE_SCALED sizes taken from image 23.
		cursor[0] = GameCanvas.floorToTile((x - scrollX) * TILE_SCALED_WIDTH) + viewX + viewWidth / 2;
		cursor[1] = GameCanvas.floorToTile((y - scrollY) * TILE_SCALED_HEIGHT) + viewY + viewHeight / 2;
	}

	static void screenToWorldScaled(int x, int y) {
		cursor[0] = scrollX + (x - viewX - viewWidth / 2) * 4096 / TILE_SCALED_WIDTH;
		cursor[1] = scrollY + (y - viewY - viewHeight / 2) * 4096 / TILE_SCALED_HEIGHT;
	}

	static void renderAll(portinglib.Renderer g) {
		renderFloor(g);
		renderMarkers(g);

		// Sprites are drawn from the highest index down.
		for (int i = GameCanvas.MAX_SPRITES - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				// Gets a full draw when within its unitDamage radius of the view, or when its type
				// is TYPE_DOOR, 9 or 28, or type 25 within 16384 (four tiles). Any other sprite
				// gets drawOutOfView.
				if (isInView(sprites[i].getX(), sprites[i].getY(), GameCanvas.unitDamage[sprites[i].getType()]) ||
					sprites[i].getType() == Sprite.TYPE_DOOR ||
					((sprites[i].getType() == 25) && isInView(sprites[i].getX(), sprites[i].getY(), 16384)) ||
					sprites[i].getType() == 9 ||
					sprites[i].getType() == 28) {
					sprites[i].draw(g);
				} else {
					sprites[i].drawOutOfView(g);
				}
			}
		}

		for (int i = 0; i < GameCanvas.MAX_EFFECTS; i++) {
			if (effects[i] != null) {
				effects[i].draw(g);
			}
		}
		renderObjects(g);

		// The overlay belongs to the player's first linked sprite, and is drawn only if both the
		// player and that sprite exist.
		Sprite player = GameCanvas.getPlayer();
		if (player != null) player = player.getLinked(0);
		if (player != null) {
			player.drawOverlay(g);
		}
	}

	private static void renderFloor(portinglib.Renderer g) {
		int tileWidth = TILE_PIXEL_WIDTH;
		int tileHeight = TILE_PIXEL_HEIGHT;

		g.setDrawMode(1);
		g.setColor(0);
		// Black fill first, so tile value 0 and any area past the map edge show as black.
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		screenToWorld(viewX, viewY);

		int startX = cursor[0];
		int startY = cursor[1];
		screenToWorld(viewX + viewWidth, viewY + viewHeight);
		int endX = cursor[0];
		int endY = cursor[1];
		// The viewport corners are converted to world units and clamped to the map's columns and
		// rows, so only visible tiles are visited.
		int startColumn = Math.max(GameCanvas.floorToTile(GameCanvas.alignToTile(startX)), 0);
		int startRow = Math.max(GameCanvas.floorToTile(GameCanvas.alignToTile(startY)), 0);
		int endColumn = Math.min(GameCanvas.floorToTile(GameCanvas.alignToTile(endX)), getWidth() - 1);
		int endRow = Math.min(GameCanvas.floorToTile(GameCanvas.alignToTile(endY)), getHeight() - 1);
		worldToScreen(startColumn * 4096, startRow * 4096);
		startX = cursor[0];
		startY = cursor[1];

		for (int row = startRow, dy = startY; row <= endRow ; row++, dy += tileHeight) {
			for (int col = startColumn, dx = startX; col <= endColumn; col++, dx += tileWidth) {
				int tile = getTileAt(col, row);
				if (tile != 0) {
					// Tile values are 1-based here, so value v draws image v - 1.
					g.drawImageTransformed(prevIndex(tile), dx, dy, 20, 0);
				}
			}
		}
	}

	/**
	 * For each visible tile holding a feature object, draws one of two frames shifted from the
	 * tile toward the object's position by the object's progress. The drawing is clipped to the
	 * run of consecutive feature tiles in the direction of that shift.
	 */
	private static void renderObjects(portinglib.Renderer g) {
		int k;
		int tileWidth = TILE_PIXEL_WIDTH;
		int tileHeight = TILE_PIXEL_HEIGHT;

		screenToWorld(viewX, viewY);
		int startX = cursor[0];
		int startY = cursor[1];
		screenToWorld(viewX + viewWidth, viewY + viewHeight);
		int endX = cursor[0];
		int endY = cursor[1];
		int tileStartX = Math.max(GameCanvas.floorToTile(GameCanvas.alignToTile(startX)), 0);
		int tileStartY = Math.max(GameCanvas.floorToTile(GameCanvas.alignToTile(startY)), 0);
		int tileEndX = Math.min(GameCanvas.floorToTile(GameCanvas.alignToTile(endX)), getWidth() - 1);
		int tileEndY = Math.min(GameCanvas.floorToTile(GameCanvas.alignToTile(endY)), getHeight() - 1);

		worldToScreen(tileStartX * 4096, tileStartY * 4096);
		int dstTileX = cursor[0];
		int dstTileY = cursor[1];

		for (int tileRow = tileStartY, tileDY = dstTileY; tileRow <= tileEndY; tileRow++, tileDY += tileHeight) {
			for (int tileCol = tileStartX, tileDX = dstTileX; tileCol <= tileEndX; tileCol++, tileDX += tileWidth) {
				int object = getFeature(tileCol, tileRow);
				int direction = object == -1 ? 0 : getObjectDirection(object);
				// Direction 0 draws nothing. Direction 2 picks frame 24 and falls into the shared
				// block, and any other direction keeps 25.
				int frame = 25;
				switch (direction) {
				case 0:
					break;

				case 2:
					frame = 24;
					// fall through
				default: {
					int dstObjX = tileDX;
					int dstObjY = tileDY;
					int dx, dy;
					worldToScreen(getObjectX(object), getObjectY(object));
					dx = cursor[0];
					dy = cursor[1];
					int animAmount = getObjectFrame(object);
					k = 0;
					switch (direction) {
					case 1:
						// Weights the tile's screen x by 4096 - progress and the object's screen
						// x, less half a tile, by progress.
						dstObjX = GameCanvas.fixedMul(dstObjX, 4096 - animAmount) + GameCanvas.fixedMul((dx - tileWidth / 2), animAmount);

						// k counts this tile plus the following feature tiles in the row, up to
						// the last visible column; the clip spans k tiles.
						do {
							k++;
						} while (tileCol + k <= tileEndX && getFeature(tileCol + k, tileRow) != -1);
						g.clipRect(tileDX, 0, tileWidth * k, viewHeight);
						break;

					case 2:
						dstObjY = GameCanvas.fixedMul(dstObjY, 4096 - animAmount) + GameCanvas.fixedMul((dy - tileHeight / 2), animAmount);

						do {
							k++;
						} while (tileRow + k <= tileEndY && getFeature(tileCol, tileRow + k) != -1);
						g.clipRect(0, tileDY, viewWidth, tileHeight * k);
						break;
					}
					g.drawImageTransformed(prevIndex(frame), dstObjX, dstObjY, 20, 0);
					// Resets the clip to the full screen after each object, so a narrowed clip
					// does not carry over to the next tile.
					g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					break;
				}
				}
			}
		}
	}

	/**
	 * Reads GameCanvas.getMapRecords as groups of four ints: type, x, y and a fourth value. Type
	 * -1 is skipped, and types 1 and 4 draw only when the fourth value is positive. Records are
	 * drawn only within 2048 world units (half a tile) of the view. The caller's clip is restored
	 * on both exits.
	 */
	static void renderMarkers(portinglib.Renderer g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.clipRect(viewX, viewY, viewWidth, viewHeight);
		int markers[] = GameCanvas.getMapRecords();
		if (markers == null) {
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			return;
		}
		int length = markers.length;
		for (int i = 0; i < length; i += 4) {
			if (markers[i] != -1) {
				int index = -1;
				if (isOnScreen(markers[i + 1], markers[i + 2], 2048)) {
					// isOnScreen has just left this record's screen position in cursor.
					int sx = cursor[0];
					int sy = cursor[1];
					switch (markers[i]) {
					case 0:
						index = 574;
						break;

					case 1:
						if (markers[i + 3] > 0) {
							index = 578;
						}
						break;

					case 2:
						index = 572;
						break;

					case 3:
						index = 576;
						break;

					case 4:
						if (markers[i + 3] > 0) {
							index = 573;
						}
						break;

					case 5:
					case 128:
						index = 579;
						break;

					case 6:
						index = 575;
						break;

					case 7:
						index = 577;
						break;
					}
					if (index != -1) {
						g.drawImage(index, sx, sy, 3);
					}
				}
			}
		}
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	static int clampCameraX(int x) {
		// Keeps the camera at least half a viewport, in world units, from each map edge. Example:
		// a 176-pixel view with 32-pixel tiles gives 176 * 4096 / 64 = 11264, 2.75 tiles. If the
		// map is narrower than the view, the lower bound wins.
		int maxX = viewWidth * 4096 / (2 * TILE_PIXEL_WIDTH);
		if (x < maxX) {
			x = maxX;
		} else if (x >= getWidth() * 4096 - maxX) {
			x = getWidth() * 4096 - maxX - 1;
		}
		return x;
	}

	static int clampCameraY(int y) {
		int maxY = viewHeight * 4096 / (2 * TILE_PIXEL_HEIGHT);
		if (y < maxY) {
			y = maxY;
		} else if (y >= getHeight() * 4096 - maxY) {
			y = getHeight() * 4096 - maxY - 1;
		}
		return y;
	}

	/**
	 * Projects the line from the viewport centre toward the point onto the side edges, inset by 2
	 * to 3 pixels. If that lands above or below the view, it re-projects onto the top or bottom
	 * edge. The frame comes from the slope: |dx| * 5 / |dy| below 2 gives 0, below 12 gives 1,
	 * otherwise 2. It is mirrored for downward (4 - frame) and leftward (8 - frame) arrows.
	 */
	static void drawArrow(portinglib.Renderer g, int x, int y) {
		int outX = 0, outY = 0;
		int midX = viewX + viewWidth / 2;
		int minX = viewX + 2;
		int maxX = viewX + viewWidth - 3;
		int midY = viewY + viewHeight / 2;
		int minY = viewY + 2;
		int maxY = viewY + viewHeight - 3;

		worldToScreen(x, y);
		x = cursor[0];
		y = cursor[1];
		boolean isOutsideScreen = false;

		// A point in the centre column has no side-edge crossing, so only the top or bottom
		// projection is used.
		if (x == midX) {
			isOutsideScreen = true;
		} else {
			outX = x > midX ? maxX : minX;
			outY = midY + (y - midY) * (outX - midX) / (x - midX);
			isOutsideScreen = (outY < minY) || (outY > maxY);
		}

		if (isOutsideScreen && y != midY) {
			outY = y > midY ? maxY : minY;
			outX = midX + (x - midX) * (outY - midY) / (y - midY);
		}

		int dx = outX - midX;
		int dy = outY - midY;
		int frame = 2;
		if (dy != 0) {
			int fr = Math.abs(dx) * 5 / Math.abs(dy);
			if (fr < 2) {
				frame = 0;
			} else if (fr < 12) {
				frame = 1;
			}
		}
		if (dy > 0) {
			frame = 4 - frame;
		}
		if (dx < 0) {
			frame = 8 - frame;
		}

		// Example: dx -20 and dy 10 give 100 / 10 = 10, so frame 1, then 3, then 5. The % 8 folds
		// a left-mirrored straight-up 8 back to 0.
		g.drawImage(596 + (frame % 8), outX, outY, 3);
	}

	/**
	 * True when a box of half-size radius around the point, converted by fixedMul with the tile's
	 * pixel size, overlaps the viewport.
	 */
	static boolean isInView(int x, int y, int radius) {
		worldToScreen(x, y);
		int sx = cursor[0];
		int sy = cursor[1];
		int dx = GameCanvas.fixedMul(radius, TILE_PIXEL_WIDTH);
		int dy = GameCanvas.fixedMul(radius, TILE_PIXEL_HEIGHT);

		return sx + dx > viewX && sx - dx < viewX + viewWidth &&
				sy + dy > viewY && sy - dy < viewY + viewHeight;
	}

	static boolean isNearView(int x, int y, int radius) {
		int sx, sy, dx, dy;
		worldToScreen(x, y);
		sx = cursor[0];
		sy = cursor[1];
		dx = GameCanvas.fixedMul(radius, TILE_PIXEL_WIDTH);
		dy = GameCanvas.fixedMul(radius, TILE_PIXEL_HEIGHT);

		// Same as isInView, with the viewport widened by the scroll margins, 30 pixels on each
		// side by default.
		return sx + dx > viewX + minScrollX && sx - dx < viewX + viewWidth + maxScrollX &&
				sy + dy > viewY + minScrollY && sy - dy < viewY + viewHeight + maxScrollY;
	}

	static boolean isOnScreen(int x, int y, int radius) {
		int dx, dy;
		worldToScreen(x, y);
		dx = GameCanvas.fixedMul(radius, getTileWidth());
		dy = GameCanvas.fixedMul(radius, getTileHeight());
		// Leaves the point's screen position in cursor, which renderMarkers uses for drawing.
		return cursor[0] + dx > viewX && cursor[0] - dx < viewX + viewWidth &&
				cursor[1] + dy > viewY && cursor[1] - dy < viewY + viewHeight;
	}

}
