package portinglib;

import javax.microedition.lcdui.Image;

/**
 * Test helper: a Renderer that draws into an off-screen image of the screen's size.
 */
public final class Surface {
	private Surface() {
	}

	public static Renderer create() {
		Renderer g = new Renderer();
		// Same size as the screen, so clipping matches real drawing.
		g.setGraphics(Image.createImage(CanvasBase.getScreenWidth(), CanvasBase.getScreenHeight()).getGraphics());
		return g;
	}
}
