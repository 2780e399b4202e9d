package userapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.microemu.app.Headless;

/**
 * Test helper, not a test: starts the MIDlet once per JVM inside MicroEmulator's own
 * implementation (org.microemu.app.Headless: no display, record stores in memory), with the game
 * classes of the test classpath (--appclassloader system), and waits until GameCanvas has loaded.
 * The JAD is written here: the MIDlet attributes and the licence settings, MRC-VerifyUrl pointing
 * at loopback port VERIFY_PORT, where nothing listens unless a test starts a server there.
 */
public final class Phone {
	public static final int VERIFY_PORT = freePort();
	public static final String VERIFY_URL = "http://127.0.0.1:" + VERIFY_PORT + "/verify";
	private static final long START_TIMEOUT = 60000;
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
			phone.setDaemon(true);
			phone.start();
		}
		long end = System.currentTimeMillis() + START_TIMEOUT;
		while (GameCanvas.instance == null || isLoading()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not load within " + START_TIMEOUT + " ms");
			}
			Thread.sleep(50);
		}
		return GameCanvas.instance;
	}

	/** GameCanvas's private loading flag. */
	public static boolean isLoading() throws Exception {
		Field loading = GameCanvas.class.getDeclaredField("loading");
		loading.setAccessible(true);
		return loading.getBoolean(null);
	}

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
		File file = new File("target", "test-phone.jad");
		file.getParentFile().mkdirs();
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
