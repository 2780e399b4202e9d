/*
 * Collects fixed layout sizes, offsets and animation counts for menus, dialogs and the HUD as
 * named integer constants, with no behaviour of their own.
 */
package userapp;

final class UiLayout {
	/**
	 * As static final primitives initialised with literals, these are compile-time constants
	 * copied into every class that uses them, so changing a value requires recompiling those
	 * classes too.
	 */
	public static final int PANEL_HEIGHT = 40;
	public static final int PANEL_WIDTH = 65;
	public static final int BUTTON_WIDTH = 116;
	public static final int BUTTON_HEIGHT = 50;
	public static final int DIALOG_WIDTH = 150;
	public static final int ICON_SIZE = 41;
	public static final int DIALOG_HEIGHT = 160;
	public static final int BAR_INSET = 4;
	public static final int TEXT_OFFSET_X = -9;

	public static final int HUD_MARGIN = 12;
	public static final int TEXT_PADDING = 12;
	public static final int TEXT_OFFSET_Y = -23;

	public static final int HEALTH_BAR_WIDTH = 15;
	public static final int HEALTH_BAR_HEIGHT = 26;
	public static final int MINIMAP_SCALE = 20;
	public static final int MAX_LABEL_WIDTH = 90;

	public static final int BORDER_INSET = 8;
	public static final int SHADOW_OFFSET = -5;
	public static final int CURSOR_INSET = 8;
	public static final int MENU_SPACING = 42;
	public static final int SCROLLBAR_X = 154;
	public static final int SCROLLBAR_Y = 135;
	public static final int LIST_ITEM_HEIGHT = 39;
	public static final int FOOTER_Y = 175;
	public static final int FOOTER_HEIGHT = 164;

	public static final int ANIM_STEP = 4;
	public static final int ANIM_FRAMES = 20;
	public static final int FONT_GAP = 15;
	public static final int LINE_GAP = 2;
	public static final int FLASH_PERIOD = 5;
	public static final int FLASH_DURATION = 20;
}
