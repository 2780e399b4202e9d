package portinglib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import license.verify.LicenseChecker;
import license.verify.LicenseException;

/**
 * Full screen canvas with the game loop. The loop passes the milliseconds since start to runTick,
 * waits for what it returns (a negative value waits the default 100 ms), then repaints through
 * render; it rests while the canvas is hidden. The licence check runs once the canvas is first
 * shown.
 */
public abstract class CanvasBase extends Canvas implements Runnable {
	private static final int DEFAULT_WAIT = 100;

	private static MIDlet midlet = null;
	private static int screenWidth = 176;
	private static int screenHeight = 220;

	private Thread loop = null;
	private boolean running = false;
	private boolean shown = false;
	private Renderer graphics = new Renderer();

	protected CanvasBase() {
		setFullScreenMode(true);
		// Full-screen mode is set first, so the stored size is the full screen rather than the
		// area left beside a title or soft-key bar.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public static void setMIDlet(MIDlet m) {
		midlet = m;
	}

	public static MIDlet getMIDlet() {
		return midlet;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Runs the licence checker on the running MIDlet with its progress canvas and returns what
	 * it decides; a descriptor without the licence properties throws.
	 */
	public static boolean verifyLicense(boolean wait) throws LicenseException {
		return new LicenseChecker(midlet, true).verify(wait);
	}

	/**
	 * Ends the game: the loop stops and the MIDlet is destroyed.
	 */
	public static void exit() {
		Sound.stopAll();
		if (midlet != null) {
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Clearing running ends the loop after its current pass, even though the thread itself is not
	 * stopped.
	 */
	protected void onTrialExpired() {
		running = false;
		exit();
	}

	protected abstract int runTick(int time);

	protected abstract void render(Renderer g);

	protected abstract void checkLicense();

	public abstract void stopGame();

	public abstract void resumeGame();

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	protected void showNotify() {
		shown = true;
		// The thread starts only on the first show and is never replaced, so later shows only
		// resume the game.
		if (loop == null) {
			running = true;
			loop = new Thread(this);
			loop.start();
		}
		resumeGame();
	}

	protected void hideNotify() {
		shown = false;
		stopGame();
	}

	public void run() {
		// The licence check runs on the loop thread before the first tick, not on the event thread
		// that called showNotify.
		checkLicense();
		long start = System.currentTimeMillis();
		while (running) {
			// a hidden canvas does not run the game
			int wait = DEFAULT_WAIT;
			if (shown) {
				// The cast to int wraps after 2^31 ms, about 24.8 days of uptime.
				wait = runTick((int) (System.currentTimeMillis() - start));
				repaint();
				// serviceRepaints blocks until paint has run, so render never overlaps the next
				// runTick.
				serviceRepaints();
			}
			try {
				if (wait < 0) {
					wait = DEFAULT_WAIT;
				}
				if (wait > 0) {
					Thread.sleep(wait);
				} else {
					// A wait of 0 only yields, so the next tick follows at once.
					Thread.yield();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(javax.microedition.lcdui.Graphics g) {
		graphics.setGraphics(g);
		render(graphics);
	}
}
