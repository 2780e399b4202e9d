/*
 * Models one menu or message screen: a fixed-capacity list of selectable items with per-item
 * disable flags, an optional title wrapped into lines and scrolled vertically, soft-key labels,
 * and a full-screen icon mode that counts down a timeout. init sizes the item arrays and picks
 * soft labels by style, after which items and a title are added. show rewinds scrolling, handleKey
 * and keyReleased move the selection or start and stop scrolling, tick applies scrolling and the
 * icon countdown each frame, and paint draws the layout chosen by style. Most setters raise the
 * shared GameCanvas.dirty flag.
 */
package userapp;

import java.util.Vector;

import portinglib.StringTable;

final class MenuScreen {
    public static final int STYLE_DEFAULT = 0;
    public static final int STYLE_LIST = 1;
    public static final int STYLE_TEXT = 2;
    public static final int STYLE_DIALOG = 3;
    public static final int STYLE_ICON = 4;
    /**
     * Equal to STYLE_LIST, so code comparing style against either constant treats the two as the
     * same style.
     */
    public static final int STYLE_LIST_ALT = 1;
    /**
     * Static, so it is shared by every MenuScreen; show sets it to 5.
     */
    private static int pendingTicks = 0;
    private String[] wrappedLines = null;
    int style = STYLE_DEFAULT;
    String[] items = null;
    /**
     * Bit 1 set marks an item disabled: handleKey skips it when moving the selection, and paint
     * draws it in font 4 instead of font 5.
     */
    int[] itemFlags = null;
    String rightLabel;
    String leftLabel;
    int itemCount = 0;
    int selectedIndex = 0;
    int maxItems = 0;
    int iconId = -1;
    int iconColor = 0;
    int timeout = 2000; // Counts down while the icon screen is shown
    private String title = null;
    String hint = null;
    /**
     * Set by rewrapTitle to the height of font 5 plus 4 pixels, and used as the row pitch for
     * title lines and for drawMarkers bars.
     */
    int lineHeight;
    private int lineCount;
    /**
     * Pixels the title text is scrolled up inside its box, kept between 0 and scrollMax by tick.
     */
    int scrollOffset;
    /**
     * Title height beyond what the box shows, in pixels; 0 means the title fits and scrolling down
     * is disabled.
     */
    int scrollMax;
    int padding;
    boolean scrollingUp;
    boolean scrollingDown;

    /**
     * Call this before adding items. It clears all prior content through reset and then allocates
     * arrays of size capacity, so addItem accepts at most capacity entries. Dialog style gets
     * right label 48 and left label 49, text style gets only left label 51, and every other style
     * gets right label 50 and left label 51.
     */
    void init(int capacity, int menuStyle) {
        GameCanvas.dirty = true;
        reset();
        style = menuStyle;
        maxItems = capacity;
        items = new String[maxItems];
        itemFlags = new int[maxItems];
        if (menuStyle == STYLE_DIALOG) {
            setSoftLabel(48, true);
            setSoftLabel(49, false);
        } else if (menuStyle == STYLE_TEXT) {
            setSoftLabel(51, false);
        } else {
            setSoftLabel(50, true);
            setSoftLabel(51, false);
        }
        padding = 2;
        // reset has just cleared title, so this returns at once; a title only gets wrapped when
        // setTitle or setTitleRes is called afterwards.
        rewrapTitle();
    }

    /**
     * Scroll state, hint, icon and timeout are left untouched. Because maxItems becomes 0, addItem
     * returns false until init runs again.
     */
    void reset() {
        wrappedLines = null;
        title = null;
        if (items != null) {
            for (int i = 0; i < maxItems; i++) {
                if (items[i] != null) {
                    items[i] = null;
                }
            }
            items = null;
        }
        itemFlags = null;
        rightLabel = null;
        leftLabel = null;
        style = STYLE_DEFAULT;
        maxItems = 0;
        itemCount = 0;
        selectedIndex = 0;
    }

    /**
     * While a scroll key is held, each call moves the title 8 pixels, clamped to 0..scrollMax,
     * with upward scrolling taking priority if both flags are set. In icon style it also subtracts
     * elapsed from timeout, which isTimedOut then checks.
     */
    void tick(int elapsed) {
        if (scrollingUp) {
            scrollOffset -= 8;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollingDown && scrollMax > 0) {
            scrollOffset += 8;
            if (scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }
        }
        if (style == STYLE_ICON) {
            timeout -= elapsed;
        }
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces and newlines.
    public static String[] wrapText(String text, int maxWidth, int font) {
        GameCanvas.dirty = true;
        Vector vector = new Vector();
        int pos = 0;
        String word = "";
        int wordWidth = 0;
        // A space costs its glyph width plus one inter-character gap, and it is charged only
        // between words on the same line.
        int spaceWidth = portinglib.Renderer.charWidth(font, ' ') + portinglib.Renderer.charSpacing(font);
        // The do-while guarantees at least one line, so empty text yields a single empty string.
        do {
            String line = "";
            int lineWidth = 0;
            boolean first = true;
            while (pos <= text.length()) {
                // A virtual space just past the end flushes the last word into the line without a
                // separate end-of-text branch.
                char ch = pos == text.length() ? ' ' : text.charAt(pos);
                // Consecutive spaces collapse, because empty words are never appended; a newline
                // also ends the current line.
                if (ch == '\n' || ch == ' ') {
                    if (word.length() != 0) {
                        if (line.length() != 0) {
                            line = line + ' ';
                            lineWidth += spaceWidth;
                        }
                        line = line + word;
                        lineWidth += wordWidth;
                    }
                    word = "";
                    wordWidth = 0;
                    pos++;
                    if (ch == '\n') {
                        break;
                    }
                } else {
                    int charWidth = portinglib.Renderer.charWidth(font, ch);
                    // Only the first character measured on each line skips the inter-character
                    // gap; every later character, including those that start later words, adds it.
                    if (first) {
                        first = false;
                    } else {
                        charWidth += portinglib.Renderer.charSpacing(font);
                    }
                    // The character fits if the line width, plus a space when the line is
                    // non-empty, plus the word so far, plus this character stays within maxWidth.
                    // For example, with maxWidth 20, a line of 10, a space of 4, a word of 4 and a
                    // character of 3, the total is 21, so the text breaks here.
                    if (lineWidth + (lineWidth == 0 ? 0 : spaceWidth) + wordWidth + charWidth <= maxWidth) {
                        word = word + ch;
                        wordWidth += charWidth;
                        pos++;
                    } else {
                        // The line already holds words, so the unfinished word and its width carry
                        // over to the next line and pos does not advance.
                        if (line.length() > 0) {
                            break;
                        }
                        // A single word wider than maxWidth is cut: the characters collected so
                        // far become this line, and the rest starts the next one.
                        line = word;
                        word = "";
                        wordWidth = 0;
                        break;
                    }
                }
            }
            vector.addElement(line);
        } while (pos < text.length());
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    /**
     * Clears the box to black, then draws wrappedLines in font 6 so that line i sits at y + i *
     * lineHeight - offset. The caller's clip is replaced by the box.
     */
    private void drawWrappedText(portinglib.Renderer graphics, int x, int y, int offset, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        int lines = lineCount;
        if (lines == 0) {
            return;
        }
        graphics.setFont(6);
        graphics.setColor(6332671);
        int ypos = 0;
        int index;
        // Skip the lines scrolled above the visible area
        for (index = 0; --lines >= 0 && ypos + lineHeight < offset && index < lineCount; index++, ypos += lineHeight) {
        }
        // The failed --lines test that ended the skip loop consumed one count without skipping a
        // line; this restores it.
        lines++;
        // Lines are drawn until they pass the bottom of the box; the clip trims any line that is
        // only partly visible at either edge.
        while (--lines >= 0 && ypos < offset + height && index < lineCount) {
            graphics.drawString(wrappedLines[index], x, y + (ypos - offset), 20);
            index++;
            ypos += lineHeight;
        }
    }

    /**
     * Icon style fills the screen with iconColor, centres image iconId and returns early. Every
     * other style draws the soft-key images, the title box with its scroll bar (list, text and
     * dialog styles only), the items, the hint (text style only) and the soft labels.
     */
    void paint(portinglib.Renderer graphics) {
        int softLeftImage = -1;
        int softCenterImage = -1;
        int softRightImage = -1;
        int iconImage = -1;
        int labelX = 0;
        int labelY = 0;
        // These stay 0, so every position below is an absolute screen coordinate.
        int originX = 0;
        int originY = 0;
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        switch (style) {
            case STYLE_DEFAULT:
                softLeftImage = 643;
                softCenterImage = 644;
                softRightImage = 645;
                TileMap.renderAll(graphics);
                labelX = 65;
                labelY = 116;
                break;

            case STYLE_LIST:
            case STYLE_DIALOG:
                softLeftImage = 643;
                softCenterImage = 644;
                softRightImage = 645;
                iconImage = 647;
                labelX = 50;
                labelY = 150;
                break;

            case STYLE_TEXT:
                softLeftImage = 643;
                softCenterImage = 644;
                softRightImage = 645;
                iconImage = 647;
                labelX = 41;
                labelY = 160;
                break;

            case STYLE_ICON:
                graphics.setRectStyle(1);
                graphics.setFillColor(iconColor);
                graphics.drawRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                graphics.drawImageTransformed(iconId, originX + width / 2, originY + height / 2, 3, 0);
                return;
        }
        if (softRightImage != -1) {
            graphics.drawImage(softRightImage, width / 2, originY + height, 33);
        }
        if (softCenterImage != -1) {
            graphics.drawImageTransformed(softCenterImage, width / 2, originY, 17, 0);
        }
        if (softLeftImage != -1) {
            graphics.drawImageTransformed(softLeftImage, width / 2, originY + 12, 17, 0);
        }
        if (iconImage != -1) {
            graphics.drawImage(iconImage, 5, 20, 20);
        }
        if ((style == STYLE_LIST || style == STYLE_TEXT || style == STYLE_DIALOG) && title != null) {
            // This box geometry matches rewrapTitle and drawMarkers. With padding 2, the box sits
            // at (10, 44) and measures 150 by 131 pixels.
            int boxX = originX + 8 + padding;
            int boxY = originY + 42 + padding;
            int boxW = 154 - 2 * padding;
            int boxH = 135 - 2 * padding;
            graphics.setClip(boxX, boxY, boxW, boxH);
            drawWrappedText(graphics, boxX, boxY, scrollOffset, boxW, boxH);
            // Restores the full-screen clip that drawWrappedText replaced with the title box.
            graphics.setClip(originX, originY, width, height);
            int imageH = portinglib.Renderer.imageHeight(648);
            if (scrollMax > 0) {
                // The thumb travels 136 minus its own height, scaled by scrollOffset / scrollMax,
                // multiplying before dividing. For example, an image height of 16 and an offset at
                // half of scrollMax give thumbY 60.
                int thumbY = (136 - imageH) * scrollOffset / scrollMax;
                int imageW = portinglib.Renderer.imageWidth(648);
                graphics.setColor(2507609);
                graphics.fillRect(164 - imageW / 2, 39, imageW, 136);
                graphics.drawImage(648, 164, 39 + imageH / 2 + thumbY, 3);
            }
        }
        int textX = originX + labelX;
        int textY = originY + labelY;
        int index = 0;
        // Items run diagonally, each one 9 pixels left and 12 pixels down from the previous. The
        // selected item gets marker image 646, placed 23 pixels to its left and 5 pixels up, and a
        // brighter colour.
        while (index < itemCount) {
            if (index == selectedIndex) {
                graphics.drawImage(646, textX - 23, textY - 5, 20);
            }
            if (index == selectedIndex) {
                graphics.setColor(0xB0F0FF);
            } else {
                graphics.setColor(21964);
            }
            if ((itemFlags[index] & 1) != 0) {
                graphics.setFont(4);
            } else {
                graphics.setFont(5);
            }
            graphics.drawString(items[index], textX, textY, 20);
            textX -= 9;
            textY += 12;
            index++;
        }
        if (style == STYLE_TEXT && hint != null) {
            graphics.setFont(5);
            graphics.drawString(hint, 15, 26, 20);
        }
        graphics.setFont(5);
        // The labels sit 2 pixels above the bottom edge, the right one 15 pixels in from the right
        // side and the left one 15 pixels in from the left.
        if (rightLabel != null) {
            graphics.drawString(rightLabel, originX + (width - 15), originY + height - 2, 40);
        }
        if (leftLabel != null) {
            graphics.drawString(leftLabel, originX + 15, originY + height - 2, 36);
        }
    }

    /**
     * Draws count bars inside the title box. positions gives the title line each bar sits on, and
     * percents gives the share of the 138-pixel width to fill. The box is placed relative to the
     * current clip origin, and the clip is restored at the end.
     */
    void drawMarkers(portinglib.Renderer graphics, int count, int[] positions, int[] percents) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int barX = clipX + 8 + padding;
        int barWidth = 138;
        int barHeight = 6;
        graphics.setClip(barX, clipY + 42 + padding, 154 - 2 * padding, 135 - 2 * padding);
        graphics.setRectStyle(1);
        graphics.setFillColor(0xFFFF00);
        for (int index = 0; index < count; index++) {
            // Bars use the same row pitch and scroll offset as the title text, so they move with
            // it.
            int markerY = clipY + 42 + padding - scrollOffset + positions[index] * lineHeight;
            // Skips bars lying entirely above or below the visible box.
            if (markerY >= clipY + 42 + padding - lineHeight && markerY < clipY + 42 + 135 - padding) {
                // The filled width is 138 * percents / 100; for example, 50 gives 69 pixels.
                graphics.drawRect(barX, markerY, barWidth * percents[index] / 100, barHeight);
            }
        }
        graphics.setRectStyle(1);
        graphics.setFillColor(0xFFFF00);
        // A second pass runs after all fills, so these white rects in rect style 2 are drawn over
        // them. Integer division splits the bar into four 34-pixel segments starting at 0, 34, 69
        // and 103.
        for (int index = 0; index < count; index++) {
            int markerY = clipY + 42 + padding - scrollOffset + positions[index] * lineHeight;
            if (markerY >= clipY + 42 + padding - lineHeight && markerY < clipY + 42 + 135 - padding) {
                graphics.setRectStyle(2);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(barX, markerY, barWidth / 4, barHeight);
                graphics.drawRect(barX + barWidth / 4, markerY, barWidth / 4, barHeight);
                graphics.drawRect(barX + barWidth / 2, markerY, barWidth / 4, barHeight);
                graphics.drawRect(barX + 3 * barWidth / 4, markerY, barWidth / 4, barHeight);
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Keys 1 and 50 mean up, and keys 6 and 56 mean down; the method returns true when the key was
     * used. Text style only sets a scroll flag, which tick acts on until keyReleased clears it.
     * Dialog and icon styles ignore these keys.
     */
    boolean handleKey(int key) {
        switch (key) {
            case 1:
            case 50:
                if (style == STYLE_TEXT) {
                    scrollingUp = true;
                    return true;
                } else if (style == STYLE_DIALOG || style == STYLE_ICON) {
                    break;
                } else {
                    // Move up, skipping disabled items
                    do {
                        // Moving above the first item wraps around to the last.
                        if (--selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }
                    } while ((itemFlags[selectedIndex] & 1) != 0);
                    return true;
                }
            case 6:
            case 56:
                if (style == STYLE_TEXT) {
                    scrollingDown = true;
                    return true;
                } else if (style == STYLE_DIALOG || style == STYLE_ICON) {
                    break;
                } else {
                    // Move down, skipping disabled items
                    do {
                        // Moving past the last item wraps around to the first.
                        if (++selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }
                    } while ((itemFlags[selectedIndex] & 1) != 0);
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Returns true for all four navigation keys in every style, but clears a scroll flag only in
     * text style.
     */
    boolean keyReleased(int key) {
        switch (key) {
            case 1:
            case 50:
                if (style == STYLE_TEXT) {
                    scrollingUp = false;
                }
                return true;
            case 6:
            case 56:
                if (style == STYLE_TEXT) {
                    scrollingDown = false;
                }
                return true;
        }
        return false;
    }

    /**
     * Stops any held scrolling without moving scrollOffset.
     */
    public void resetScroll() {
        scrollingUp = false;
        scrollingDown = false;
    }

    /**
     * Each time the screen is displayed, this returns the title to its top and cancels any held
     * scroll key.
     */
    void show() {
        GameCanvas.dirty = true;
        pendingTicks = 5;
        scrollOffset = 0;
        scrollingUp = false;
        scrollingDown = false;
    }

    void onHide() {
    }

    void setIcon(int iconId, int iconColor) {
        this.iconId = iconId;
        this.iconColor = iconColor;
    }

    /**
     * Becomes true once tick, in icon style, has subtracted more than the starting value of 2000
     * in total.
     */
    boolean isTimedOut() {
        return timeout < 0;
    }

    boolean addItemRes(int id) {
        GameCanvas.dirty = true;
        return addItem(StringTable.get(id));
    }

    /**
     * Stores a new copy of the text. When the capacity set by init is full, the text is dropped
     * and the method returns false.
     */
    boolean addItem(String text) {
        if (itemCount < maxItems) {
            items[itemCount] = new String(text);
            itemCount++;
            return true;
        }
        return false;
    }

    void setTitleRes(int id) {
        GameCanvas.dirty = true;
        setTitle(StringTable.get(id));
    }

    void setTitle(String newTitle) {
        title = newTitle;
        rewrapTitle();
    }

    void setHintRes(int id) {
        GameCanvas.dirty = true;
        hint = StringTable.get(id);
    }

    // A cleared flag bit enables the item, a set bit disables it.
    void setItemFlag(int index, boolean flag) {
        if (index >= 0 && index < itemCount) {
            if (flag) {
                // -2 clears only the lowest bit, leaving any other flag bits as they were.
                itemFlags[index] &= -2;
            } else {
                itemFlags[index] |= 1;
            }
        }
    }

    /**
     * isRight selects which label to set. A negative id clears that label, and any other id looks
     * the text up in StringTable.
     */
    void setSoftLabel(int id, boolean isRight) {
        String text = null;
        if (isRight) {
            rightLabel = null;
        } else {
            leftLabel = null;
        }
        if (id >= 0) {
            GameCanvas.dirty = true;
            text = StringTable.get(id);
        }
        if (isRight) {
            rightLabel = text;
        } else {
            leftLabel = text;
        }
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    int getItemCount() {
        return itemCount;
    }

    final String getItem(int index) {
        return items[index];
    }

    /**
     * Clamps against the capacity maxItems rather than itemCount; when maxItems is 0, the index
     * becomes 0.
     */
    public void setSelectedIndex(int index) {
        if (index >= maxItems) {
            index = maxItems - 1;
        }
        if (index < 0) {
            index = 0;
        }
        selectedIndex = index;
    }

    /**
     * Lines are wrapped to the box's inner width in font 6, while row spacing comes from font 5.
     * scrollMax is the content height minus the inner box height of 135 - 2 * padding. For
     * example, 12 lines at 14 pixels with padding 2 give 168 + 4 - 135 = 37.
     */
    void rewrapTitle() {
        GameCanvas.dirty = true;
        if (title == null) {
            return;
        }
        lineHeight = portinglib.Renderer.fontHeight(5) + 4;
        int textWidth = 154 - 2 * padding;
        wrappedLines = MenuScreen.wrapText(title, textWidth, 6);
        lineCount = wrappedLines.length;
        scrollMax = lineCount * lineHeight + 2 * padding - 135;
        if (scrollMax < 0) {
            scrollMax = 0;
        }
    }
}
