package userapp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import portinglib.CanvasBase;
import portinglib.Sound;

/**
 * The MIDlet: creates the game canvas once and shows it. Interruptions reach the canvas through
 * hideNotify and showNotify.
 */
public class GameMidlet extends MIDlet {
	private GameCanvas canvas = null;

	protected void startApp() {
		// startApp also runs after a pause; the same canvas is kept, so the game state survives.
		if (canvas == null) {
			// The MIDlet is set before the canvas exists, so exit and the licence check can use
			// it.
			CanvasBase.setMIDlet(this);
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
		Sound.stopAll();
	}

	protected void destroyApp(boolean unconditional) {
		Sound.stopAll();
	}
}
