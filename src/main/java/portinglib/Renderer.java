package portinglib;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import userapp.ImageAssets;

/**
 * Drawing surface over lcdui Graphics. Image ids are regions of the sheets of
 * ImageAssets.IMAGE_PATHS, as the table /images.txt gives them (first last sheet x y w h per
 * line). A sheet is loaded when one of its images is first loaded or drawn.
 */
public class Renderer {
	/**
	 * Every id in /images.txt must stay below this, or the table arrays overflow.
	 */
	public static final int IMAGE_COUNT = 651;

	private static short[] sheetOf = new short[IMAGE_COUNT];
	/**
	 * Four shorts per id: x, y, width and height of the region on its sheet.
	 */
	private static short[] regions = new short[IMAGE_COUNT * 4];
	private static boolean[] loaded = new boolean[IMAGE_COUNT];
	private static Image[] sheets = new Image[ImageAssets.IMAGE_PATHS.length];
	private static Font[] fonts = new Font[7];

	protected javax.microedition.lcdui.Graphics g = null;
	private int color = 0;
	private int fillColor = 0;
	private int rectStyle = 1;

	static {
		readTable();
	}

	void setGraphics(javax.microedition.lcdui.Graphics g) {
		this.g = g;
	}

	private static void readTable() {
		byte[] data = null;
		try {
			InputStream in = Renderer.class.getResourceAsStream("/images.txt");
			data = Resources.readAll(in);
		} catch (Exception e) {
			// Without the table every id keeps sheet 0 and an empty region, so images draw
			// nothing.
			return;
		}
		int[] values = new int[7];
		int count = 0;
		int value = -1;
		boolean comment = false;
		// The loop runs one step past the end with a made-up newline, so a last line without one
		// still counts.
		for (int i = 0; i <= data.length; i++) {
			int ch = i < data.length ? data[i] : '\n';
			// A '#' ends the number before it and hides the rest of the line.
			if (ch == '#') {
				comment = true;
			} else if (!comment && ch >= '0' && ch <= '9') {
				// value is -1 while no number is in progress; for the digits "4" then "2" it
				// becomes 4, then 42.
				value = (value < 0 ? 0 : value * 10) + ch - '0';
				continue;
			}
			if (value >= 0) {
				values[count++] = value;
				value = -1;
			}
			if (ch == '\n') {
				// A line with fewer than seven numbers changes nothing.
				if (count == 7) {
					// The range is inclusive: "10 12 0 ..." gives ids 10, 11 and 12 the same sheet
					// and region.
					for (int id = values[0]; id <= values[1]; id++) {
						sheetOf[id] = (short) values[2];
						for (int k = 0; k < 4; k++) {
							regions[id * 4 + k] = (short) values[3 + k];
						}
					}
				}
				count = 0;
				comment = false;
			}
		}
	}

	public static void loadImage(int id) {
		int sheet = sheetOf[id];
		if (sheets[sheet] == null) {
			try {
				sheets[sheet] = Image.createImage(ImageAssets.IMAGE_PATHS[sheet]);
			} catch (Exception e) {
				// The id stays unloaded, so the next draw tries the sheet again and draws nothing
				// until it loads.
				return;
			}
		}
		loaded[id] = true;
	}

	/**
	 * Frees the images from firstId on; a sheet is dropped once none of its images is loaded.
	 */
	public static void releaseImages(int firstId) {
		for (int id = firstId; id < IMAGE_COUNT; id++) {
			loaded[id] = false;
		}
		// A sheet stays if any id still loaded uses it, so ids below firstId keep their sheets.
		boolean[] used = new boolean[sheets.length];
		for (int id = 0; id < IMAGE_COUNT; id++) {
			if (loaded[id]) {
				used[sheetOf[id]] = true;
			}
		}
		for (int i = 0; i < sheets.length; i++) {
			if (!used[i]) {
				sheets[i] = null;
			}
		}
	}

	public static int imageWidth(int id) {
		// Ids missing from the table report 0.
		return regions[id * 4 + 2];
	}

	public static int imageHeight(int id) {
		return regions[id * 4 + 3];
	}

	/**
	 * Fonts are the phone's own: 1 and 3 medium bold, 4 small italic, 5 small bold, the others
	 * small plain.
	 */
	static Font font(int id) {
		if (fonts[id] == null) {
			int style = Font.STYLE_PLAIN;
			int size = Font.SIZE_SMALL;
			if (id == 1 || id == 3) {
				style = Font.STYLE_BOLD;
				size = Font.SIZE_MEDIUM;
			} else if (id == 4) {
				style = Font.STYLE_ITALIC;
			} else if (id == 5) {
				style = Font.STYLE_BOLD;
			}
			fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		}
		return fonts[id];
	}

	public static int fontHeight(int font) {
		return font(font).getHeight();
	}

	public static int stringWidth(int font, String s) {
		return font(font).stringWidth(s);
	}

	public static int charWidth(int font, char ch) {
		return font(font).charWidth(ch);
	}

	public static int charSpacing(int font) {
		return 0;
	}

	/**
	 * Returns where the line that starts at start ends: at a newline, after the last word that
	 * fits in width, or inside a word that alone is wider.
	 */
	public static int findLineBreak(String text, int start, int font, int width) {
		Font f = font(font);
		int lineWidth = 0;
		int lastSpace = -1;
		int i = start;
		for (int len = text.length(); i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				return i;
			}
			if (ch == ' ') {
				lastSpace = i;
			}
			lineWidth += f.charWidth(ch);
			if (lineWidth > width) {
				// A space at start does not count as a break point.
				if (lastSpace > start) {
					return lastSpace;
				}
				// At least one character goes on each line, so wrapping always moves forward.
				return i > start ? i : start + 1;
			}
		}
		return i;
	}

	public void setDrawMode(int mode) {
		// the phone draws in one plain mode only
	}

	public void setColor(int rgb) {
		color = rgb;
		// color is kept so drawRect can put it back after filling.
		g.setColor(rgb);
	}

	public void setTextColor(int rgb) {
		setColor(rgb);
	}

	public void setFillColor(int rgb) {
		fillColor = rgb;
	}

	public void setRectStyle(int style) {
		rectStyle = style;
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		// Style 1 fills with the fill colour and restores the draw colour; other styles draw an
		// outline.
		if (rectStyle == 1) {
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			g.setColor(color);
		} else {
			// lcdui outlines cover w + 1 by h + 1 pixels, hence the minus one.
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void setFont(int font) {
		g.setFont(font(font));
	}

	public void drawString(String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor(anchor));
	}

	public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
		g.drawSubstring(s, offset, len, x, y, anchor(anchor));
	}

	public void drawChars(char[] chars, int offset, int len, int x, int y, int anchor) {
		g.drawChars(chars, offset, len, x, y, anchor(anchor));
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public void clipRect(int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public void drawImage(int id, int x, int y, int anchor) {
		drawImageTransformed(id, x, y, anchor, 0);
	}

	public void drawImageTransformed(int id, int x, int y, int anchor, int transform) {
		if (!loaded[id]) {
			loadImage(id);
		}
		Image sheet = sheets[sheetOf[id]];
		// The sheet is null when its load failed.
		if (sheet == null) {
			return;
		}
		int i = id * 4;
		// transform goes to drawRegion as is, so it must be an lcdui Sprite transform; 0 draws the
		// region unchanged.
		g.drawRegion(sheet, regions[i], regions[i + 1], regions[i + 2], regions[i + 3], transform, x, y, anchor(anchor));
	}

	// lcdui reads an anchor of 0 as top-left
	private static int anchor(int anchor) {
		return anchor == 0 ? javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT : anchor;
	}
}
