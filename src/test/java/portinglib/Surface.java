package portinglib;

import javax.microedition.lcdui.Image;

/**
 * Test helper: a Graphics that draws into an off-screen image of the screen's size.
 */
public final class Surface {
	private Surface() {
	}

	public static Graphics create() {
		Graphics g = new Graphics();
		g.setGraphics(Image.createImage(CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight()).getGraphics());
		return g;
	}
}
