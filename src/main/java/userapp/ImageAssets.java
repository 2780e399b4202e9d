/*
 * Holds the resource paths of the game's images in one fixed order, so each image is identified by
 * its position in the array; the numbers in the trailing comments mark some of those positions.
 */
package userapp;

public class ImageAssets {
	/**
	 * Inserting or removing an entry shifts the position of every later path, so the order has to
	 * stay stable.
	 */
	public static final String IMAGE_PATHS[] = {
		"/floors.png", // 0
		"/door1.png",
		"/door2.png",
		"/queen.png", // 3
		"/marine_45.png",
		"/grenadier.png", // 5
		"/predator.png",
		"/blade.png", // 7
		"/predator_cloaking.png", // 8
		"/alien_optimized.png", // 9
		"/kokon.png", // 10
		"/scientist.png", // 11
		"/plazma.png", // 12
		"/spit.png", // 13
		"/pickupsyawa.png", // 14
		"/scientistdead.png", // 15
		"/doodad_beacon_01.png", // 16
		"/hud_elements.png",
		"/enemy_arrows_medium.png", // 18
		"/popup_border.png",
		"/grenade.png",
		"/forse_field.png",
		"/control_center.png", // 22
		"/boom.png", // 23
		"/font_outline.png",
		"/logo.png",
		"/menu_bg_up.png",
		"/menu_bg_down.png",
		"/menu_cursor.png",
		"/text_screen.png",
		"/scroll_marker.png",
		"/splash_superscape.png",
		"/splash_fox.png",
		"/splash_fox_exit.png",
		"/font-g.png", // 34
		"/font.png", // 35
		"/font_small_java.png"  // 36
	};
}
