package userapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

import portinglib.CanvasBase;
import portinglib.Renderer;
import portinglib.Surface;

/**
 * Test helper, not a test: starts the MIDlet once per JVM inside MicroEmulator's own
 * implementation (org.microemu.app.Headless: no display, record stores in memory), with the game
 * classes of the test classpath (--appclassloader system), and waits until GameCanvas has loaded.
 * The JAD is written here: the MIDlet attributes and the licence settings, MRC-VerifyUrl pointing
 * at loopback port VERIFY_PORT, where nothing listens unless a test starts a server there.
 */
public final class Phone {
	/**
	 * The port is free only when chosen. The socket closes again at once, so a test server can
	 * bind it later.
	 */
	public static final int VERIFY_PORT = freePort();
	public static final String VERIFY_URL = "http://127.0.0.1:" + VERIFY_PORT + "/verify";
	private static final long START_TIMEOUT = 60000;
	/**
	 * Set before the thread starts, so a later call only waits and never launches a second MIDlet.
	 */
	private static boolean started = false;

	private Phone() {
	}

	/** Starts the MIDlet on the first call and returns the loaded game canvas. */
	public static synchronized GameCanvas start() throws Exception {
		if (!started) {
			started = true;
			final String[] args = { "--appclassloader", "system", "--propertiesjad", writeJad().getPath(),
					"userapp.GameMidlet" };
			Thread phone = new Thread("phone") {
				public void run() {
					Headless.main(args);
				}
			};
			// A daemon thread, so the emulator does not keep the JVM alive after the tests end.
			phone.setDaemon(true);
			phone.start();
		}
		long end = System.currentTimeMillis() + START_TIMEOUT;
		// Ready means the canvas exists and its loading flag is clear. After 60 s the wait fails.
		while (GameCanvas.instance == null || isLoading()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not load within " + START_TIMEOUT + " ms");
			}
			Thread.sleep(50);
		}
		return GameCanvas.instance;
	}

	/**
	 * Starts the MIDlet, waits for its licence check, then hides the canvas so that its loop
	 * rests: the test runs the game itself with tick().
	 */
	public static synchronized GameCanvas take() throws Exception {
		GameCanvas canvas = start();
		// Either outcome ends the wait: a valid licence, or an ended trial.
		waitFor("licence check", new Condition() {
			public boolean holds() {
				return GameCanvas.licenseValid || GameCanvas.trialOver;
			}
		});
		Display.getDisplay(CanvasBase.getMIDlet()).setCurrent(new Form("test"));
		Thread.sleep(300);
		// Cleared after the canvas is hidden and after the wait, so each test starts unpaused.
		GameCanvas.paused = false;
		TileMap.allocateFlags();
		return canvas;
	}

	/**
	 * The game clock the tests drive. It only grows, since every test class shares the one running
	 * MIDlet.
	 */
	private static int time = 0;
	private static Renderer graphics = null;

	/** Runs the game for ms milliseconds, a tick every 50 ms, painting each one. */
	public static void tick(int ms) throws Exception {
		if (graphics == null) {
			graphics = Surface.create();
		}
		// The clock advances in steps of 50 ms, rounding up. tick(120) runs 3 ticks to 150 ms, and
		// tick(0) runs none.
		for (int end = time + ms; time < end;) {
			time += 50;
			GameCanvas.instance.runTick(time);
			GameCanvas.instance.render(graphics);
			// A tick that starts a load or an intro waits here, with no time limit, so the next
			// tick sees the finished level.
			while (isLoading() || (Boolean) read("introStarted")) {
				Thread.sleep(20);
			}
		}
	}

	/** Starts level like the level list does, and waits until it is loaded. */
	public static void play(int level) throws Exception {
		GameCanvas.currentLevel = level;
		GameCanvas.clearLevel();
		// -1 leaves no pending state, so the next tick goes straight into level loading.
		GameCanvas.pendingState = -1;
		GameCanvas.gameState = GameCanvas.STATE_ACTIVE;
		GameCanvas.setIntroPending(true);
		tick(100);
	}

	/** The screen the menu shows. */
	public static int screen() throws Exception {
		Field field = Menu.class.getDeclaredField("current");
		field.setAccessible(true);
		return field.getInt(read("menu"));
	}

	/** Holds a key down for ms milliseconds of play. */
	public static void hold(int key, int ms) throws Exception {
		GameCanvas.instance.keyPressed(key);
		tick(ms);
		GameCanvas.instance.keyReleased(key);
	}

	/** A press and release of a key, then a tick. */
	public static void press(int key) throws Exception {
		// Both events happen before the tick, so the key is never down across a tick; hold() is
		// for that.
		GameCanvas.instance.keyPressed(key);
		GameCanvas.instance.keyReleased(key);
		tick(50);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + START_TIMEOUT;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("no " + what + " within " + START_TIMEOUT + " ms");
			}
			Thread.sleep(50);
		}
	}

	/** A private static field of GameCanvas. */
	public static Object read(String name) throws Exception {
		// Only for static fields, since the field is read with no instance.
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void write(String name, Object value) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** GameCanvas's private loading flag. */
	public static boolean isLoading() throws Exception {
		Field loading = GameCanvas.class.getDeclaredField("loading");
		loading.setAccessible(true);
		return loading.getBoolean(null);
	}

	/**
	 * MRC-VerifyUrl names this JVM's own loopback port, so a licence server a test starts answers
	 * the check.
	 */
	static File writeJad() throws IOException {
		String jad = "MIDlet-1: Dark Corridors,/logo.png,userapp.GameMidlet\n"
				+ "MicroEdition-Configuration: CLDC-1.1\n"
				+ "MicroEdition-Profile: MIDP-2.0\n"
				+ "MIDlet-Name: Dark Corridors\n"
				+ "MIDlet-Vendor: Dark Corridors team\n"
				+ "MIDlet-Version: " + ManifestAttributes.BUILD_VERSION + "\n"
				+ "MIDlet-Icon: /logo.png\n"
				+ "MRC-VerifyUrl: " + VERIFY_URL + "\n"
				+ "CarrierDeviceId: 100\n"
				+ "QPassId: 100\n";
		// a file of this JVM's own: another run may be writing its JAD at the same time
		File file = File.createTempFile("test-phone", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(jad.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return file;
	}

	private static int freePort() {
		try {
			// Port 0 asks the system for any free port.
			ServerSocket socket = new ServerSocket(0);
			try {
				return socket.getLocalPort();
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
