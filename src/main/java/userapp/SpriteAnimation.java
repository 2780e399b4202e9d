/*
 * Holds an animated sprite decoded from a packed byte array: several sequences, each with an id, a
 * frame period and frames built from positioned image parts. load parses the data. setSequence
 * selects and restarts a sequence by id, advance steps its frames by elapsed time, and draw or
 * drawFrame paint each part as an image offset from a given point, with optional flip modes that
 * also remap part positions. hitTest uses the same placement to find the part under a point, while
 * static loadResources and releaseResources track which image groups from resourceTable are
 * loaded.
 */
package userapp;

final class SpriteAnimation {
    public static final int STYLE_ZERO = 0;
    public static final int STYLE_ONE = 1;
    public static final int STYLE_TWO = 2;
    public static final int STYLE_THREE = 3;
    public static final int STYLE_FOUR = 4;
    /**
     * Indexed by sequence, then frame; each frame stores 6 bytes per part.
     */
    private byte[][][] frameData = null;
    /**
     * Searched linearly by getFrames and indexOfId, so the first sequence carrying an id wins.
     */
    private short[] frameIds = null;
    private short[] periods = null;
    private int sequenceCount = 0;
    private int[] frameCounts = null;
    private int currentId = 0;
    /**
     * Stays null until setSequence succeeds, and while it is null, advance and draw do nothing.
     */
    private byte[][] currentSeq = null;
    private int frameIndex = 0;
    private int[][] partCounts = null;
    private int period = 0;
    private int elapsed = 0;
    private boolean running = false;
    private byte[] scratchA = null;
    private byte[] scratchB = null;
    private short width = 0;
    private short height = 0;
    /**
     * Added to every part's tile number to form the image id that is drawn.
     */
    private int paletteOffset = 0;
    /**
     * When nonzero, flipped part positions are remapped, and hitTest offsets the image id by
     * tileStride times the flip mode.
     */
    private int tileStride = 0;
    // Triples per resource group; the second and third entries give the first image and the extra image count.
    public static final int[] resourceTable;
    public static final int RESOURCE_GROUP_0 = 0;
    public static final int RESOURCE_GROUP_1 = 1;
    public static final int RESOURCE_GROUP_2 = 2;
    public static final int RESOURCE_GROUP_3 = 3;
    public static final int RESOURCE_GROUP_4 = 4;
    public static final int RESOURCE_GROUP_5 = 5;
    public static final int RESOURCE_GROUP_6 = 6;
    public static final int RESOURCE_GROUP_7 = 7;
    public static final int RESOURCE_GROUP_8 = 8;
    public static final int RESOURCE_GROUP_9 = 9;
    public static final int RESOURCE_GROUP_10 = 10;
    public static final int RESOURCE_GROUP_11 = 11;
    public static final int RESOURCE_GROUP_12 = 12;
    public static final int RESOURCE_GROUP_13 = 13;
    public static final int RESOURCE_GROUP_14 = 14;
    public static final int RESOURCE_GROUP_15 = 15;
    public static final int RESOURCE_GROUP_16 = 16;
    public static final int RESOURCE_GROUP_17 = 17;
    public static final int RESOURCE_GROUP_18 = 18;
    public static final int RESOURCE_GROUP_19 = 19;
    public static final int RESOURCE_GROUP_COUNT = 20;
    /**
     * One loaded flag per resource group, indexed by group number.
     */
    private static boolean[] loadedGroups;

    /**
     * Returns false and leaves all state untouched when data is null. Otherwise it reads a
     * little-endian header of width (2 bytes), height (2) and sequence count (1). Each sequence
     * then holds an id (2), a period (2), a frame count (1) and one skipped byte, and each frame
     * holds a part count followed by 5 bytes per part.
     */
    public boolean load(byte[] data, int paletteOffset, int tileStride) {
        if (data != null) {
            GameCanvas.dirty = true;
            int pos = 0;
            // The high byte stays signed, so the value is a signed 16-bit number.
            width = (short) ((data[pos + 1] << 8) + (data[pos] & 0xff));
            pos += 2;
            height = (short) ((data[pos + 1] << 8) + (data[pos] & 0xff));
            pos += 2;
            this.paletteOffset = paletteOffset;
            this.tileStride = tileStride;
            sequenceCount = data[pos++];
            // A count byte of 7 is read as 5, so only five sequences are parsed.
            if (sequenceCount == 7) {
                sequenceCount = 5;
            }
            frameData = new byte[sequenceCount][][];
            frameIds = new short[sequenceCount];
            periods = new short[sequenceCount];
            frameCounts = new int[sequenceCount];
            partCounts = new int[sequenceCount][];
            for (int group = 0; group < sequenceCount; group++) {
                int idLow = data[pos++];
                byte idHigh = data[pos++];
                // The low byte is made unsigned before combining, while the high byte stays
                // signed. For example, bytes 0xF4 and 0x01 give 244 + 256 = 500.
                if (idLow < 0) {
                    idLow = 256 + idLow;
                }
                int id = idHigh * 256 + idLow;
                int periodLow = data[pos++];
                byte periodHigh = data[pos++];
                if (periodLow < 0) {
                    periodLow = 256 + periodLow;
                }
                int periodValue = periodHigh * 256 + periodLow;
                byte frames = data[pos++];
                // The byte after the frame count is skipped.
                pos++;
                frameIds[group] = (short) id;
                periods[group] = (short) periodValue;
                frameCounts[group] = frames;
                frameData[group] = new byte[frames][];
                partCounts[group] = new int[frames];
                for (int frame = 0; frame < frames; frame++) {
                    byte parts = data[pos++];
                    frameData[group][frame] = new byte[parts * 6];
                    partCounts[group][frame] = parts;
                    // Each part: tile low byte, tile high byte, x (2 bytes), y (2 bytes)
                    for (int part = 0; part < parts * 6; part += 6) {
                        frameData[group][frame][part + 0] = data[pos++];
                        // The data carries no high tile byte, so it is stored as zero, and tile
                        // numbers from the data range from 0 to 255 before paletteOffset is added.
                        frameData[group][frame][part + 1] = 0;
                        frameData[group][frame][part + 2] = data[pos++];
                        frameData[group][frame][part + 3] = data[pos++];
                        frameData[group][frame][part + 4] = data[pos++];
                        frameData[group][frame][part + 5] = data[pos++];
                    }
                }
            }
        }
        return data != null;
    }

    public byte[][] getFrames(int id) {
        for (int i = 0; i < sequenceCount; i++) {
            if (frameIds[i] == id) {
                return frameData[i];
            }
        }
        return null;
    }

    public int indexOfId(int id) {
        for (int i = 0; i < sequenceCount; i++) {
            if (frameIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown ids are ignored. Requesting the sequence that is already running does nothing, since
     * the frames array is compared by identity, while a stopped or different sequence restarts at
     * frame 0.
     */
    public void setSequence(int id) {
        byte[][] frames = getFrames(id);
        if (frames == null) {
            return;
        }
        if (frames == currentSeq && running) {
            return;
        }
        currentId = id;
        running = true;
        currentSeq = frames;
        period = periods[indexOfId(id)];
        elapsed = 0;
        frameIndex = 0;
    }

    public void stop() {
        running = false;
    }

    public boolean isStopped() {
        return !running;
    }

    /**
     * For example, with period 100, elapsed 30 and delta 250, elapsed becomes 280, the frame steps
     * twice, and 80 carries over.
     */
    public void advance(int delta) {
        if (currentSeq == null) {
            return;
        }
        if (running) {
            elapsed += delta;
            // Catches up over several frames when delta spans more than one period; a period of 0
            // or less holds the current frame.
            while (period > 0 && elapsed >= period) {
                frameIndex++;
                elapsed -= period;
                if (elapsed < 0) {
                    elapsed = 0;
                }
                // The frame index wraps back to 0 after the last frame of the current sequence.
                if (frameIndex >= frameCounts[indexOfId(currentId)]) {
                    frameIndex = 0;
                }
            }
        }
    }

    /**
     * The image id is the unsigned low byte, plus 256 times the stored high byte, plus
     * paletteOffset. For example, a low byte of 0xC8 with offset 373 gives 200 + 373 = 573.
     */
    private int tileIndex(int group, int part, int index) {
        int lowByte = frameData[group][part][index * 6 + 0];
        if (lowByte < 0) {
            lowByte = 256 + lowByte;
        }
        return lowByte + 256 * frameData[group][part][index * 6 + 1] + paletteOffset;
    }

    public void draw(portinglib.Renderer graphics, int x, int y, boolean flag) {
        if (currentSeq == null) {
            return;
        }
        // Draws the current frame of the active sequence with flip mode 0.
        drawFrame(graphics, x, y, indexOfId(currentId), frameIndex, 0);
    }

    /**
     * Loads image ids from resourceTable[group * 3 + 1] through that value plus
     * resourceTable[group * 3 + 2], inclusive, then flags the group so later calls return at once.
     * For example, group 1 has the triple 53, 155, 108, so it loads images 155 through 263, which
     * is 109 images, plus image 372.
     */
    public static void loadResources(int group) {
        if (loadedGroups[group]) {
            return;
        }
        GameCanvas.dirty = true;
        int first = SpriteAnimation.resourceTable[group * 3 + 1];
        int last = SpriteAnimation.resourceTable[group * 3 + 2] + first;
        for (int id = first; id <= last; id++) {
            portinglib.Renderer.loadImage(id);
        }
        if (group == 1) {
            portinglib.Renderer.loadImage(372);
        }
        loadedGroups[group] = true;
    }

    /**
     * Only clears the flag, so the next loadResources call for this group loads its images again;
     * this method unloads nothing itself.
     */
    public static void releaseResources(int group) {
        loadedGroups[group] = false;
    }

    /**
     * A sequence index past the end is clamped to the last sequence, and a frame past the end
     * falls back to 0. Flip modes 1 to 4 pick transform codes 5, 3, 6 and 2 for
     * drawImageTransformed, and any other mode draws untransformed.
     */
    public void drawFrame(portinglib.Renderer graphics, int x, int y, int seqIndex, int frame, int flipMode) {
        if (seqIndex >= sequenceCount) {
            seqIndex = sequenceCount - 1;
        }
        if (frame >= getFrameCount(seqIndex)) {
            frame = 0;
        }
        int transform = 0;
        switch (flipMode) {
            case 1:
                transform = 5;
                break;

            case 2:
                transform = 3;
                break;

            case 3:
                transform = 6;
                break;

            case 4:
                transform = 2;
                break;
        }
        for (int offset = 0; offset < partCounts[seqIndex][frame] * 6; offset += 6) {
            int tile = tileIndex(seqIndex, frame, offset / 6);
            // Offsets are signed 16-bit values built from an unsigned low byte and a signed high
            // byte. For example, bytes 0xF6 and 0xFF give 246 - 256 = -10.
            int posX = (frameData[seqIndex][frame][offset + 2] & 255) + (frameData[seqIndex][frame][offset + 3] << 8);
            int posY = (frameData[seqIndex][frame][offset + 4] & 255) + (frameData[seqIndex][frame][offset + 5] << 8);
            // Positions are remapped only when tileStride is nonzero. Modes 1 and 3 swap the axes
            // and negate one of them, accounting for the image size; mode 2 negates both; mode 4
            // gives x = -x - width, mirroring horizontally.
            if (tileStride != 0) {
                switch (flipMode) {
                    case 1: {
                        int temp = posX;
                        posX = -posY - portinglib.Renderer.imageHeight(tile);
                        posY = temp;
                        break;
                    }
                    case 2:
                        posX = -posX - portinglib.Renderer.imageWidth(tile);
                        posY = -posY - portinglib.Renderer.imageHeight(tile);
                        break;

                    case 3: {
                        int temp = posX;
                        posX = posY;
                        posY = -temp - portinglib.Renderer.imageWidth(tile);
                        break;
                    }
                    case 4:
                        posX = -posX - portinglib.Renderer.imageWidth(tile);
                        break;
                }
            }
            graphics.drawImageTransformed(tile, posX + x, posY + y, 0, transform);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount(int index) {
        return frameCounts[index];
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public int getPaletteOffset() {
        return paletteOffset;
    }

    public void setPaletteOffset(int offset) {
        paletteOffset = offset;
    }

    // On a hit, out receives the part's center x, center y and image id.
    public boolean hitTest(int seqIndex, int frame, int flip, int px, int py, int margin, int[] out) {
        // Uses the same clamping and position remapping as drawFrame, then tests each part's box
        // widened by margin on every side. The first part that matches, in data order, wins.
        if (seqIndex >= sequenceCount) {
            seqIndex = sequenceCount - 1;
        }
        if (frame >= getFrameCount(seqIndex)) {
            frame = 0;
        }
        for (int offset = 0; offset < partCounts[seqIndex][frame] * 6; offset += 6) {
            int tile = tileIndex(seqIndex, frame, offset / 6);
            int posX = (frameData[seqIndex][frame][offset + 2] & 255) + (frameData[seqIndex][frame][offset + 3] << 8);
            int posY = (frameData[seqIndex][frame][offset + 4] & 255) + (frameData[seqIndex][frame][offset + 5] << 8);
            if (tileStride != 0) {
                switch (flip) {
                    case 1: {
                        int temp = posX;
                        posX = -posY - portinglib.Renderer.imageHeight(tile);
                        posY = temp;
                        break;
                    }
                    case 2:
                        posX = -posX - portinglib.Renderer.imageWidth(tile);
                        posY = -posY - portinglib.Renderer.imageHeight(tile);
                        break;

                    case 3: {
                        int temp = posX;
                        posX = posY;
                        posY = -temp - portinglib.Renderer.imageWidth(tile);
                        break;
                    }
                    case 4:
                        posX = -posX - portinglib.Renderer.imageWidth(tile);
                        break;
                }
            }
            // Mode 4 measures the base image, while modes 1 to 3 use image tile + tileStride *
            // mode. For example, tile 200 with stride 50 in mode 2 uses image 300.
            int mode = flip;
            if (mode == 4) {
                mode = 0;
            }
            int sheet = tile + tileStride * mode;
            int left = posX;
            int top = posY;
            int right = left + portinglib.Renderer.imageWidth(sheet);
            int bottom = top + portinglib.Renderer.imageHeight(sheet);
            // Each box is half-open: left and top are inclusive, while right and bottom are
            // exclusive, each moved out by margin.
            if (px >= left - margin && px < right + margin && py >= top - margin && py < bottom + margin) {
                out[0] = (left + right) / 2;
                out[1] = (top + bottom) / 2;
                out[2] = sheet;
                return true;
            }
        }
        return false;
    }

    static {
        // Twenty triples, one per resource group in group order, each read from index group * 3.
        resourceTable = new int[] { 56, 373, 159, 53, 155, 108, 73, 69, 40, 72, 536, 22,
                57, 373, 159, 74, 533, 0, 74, 533, 0, 71, 513, 0, 75, 558, 8, 83, 633, 9,
                78, 623, 8, 76, 69, 86, 81, 632, 1, 45, 25, 43, 46, 25, 43, 47, 25, 43, 48, 25, 43,
                66, 581, 0, 77, 615, 0, 62, 566, 6
        };
        // Every group starts unloaded.
        loadedGroups = new boolean[20];
    }
}
