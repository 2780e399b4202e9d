/*
 * Starts the phone once, waits out the game's own licence check, then builds LicenseChecker
 * objects on the running MIDlet. serve puts up an HTTP handler that records each query string and
 * answers with a code header. The tests compare the verify result, getStatus, the recorded
 * requests and what a fresh checker reads back from the record store. clean runs before and after
 * each test, stopping the server and deleting the store so no result carries over.
 */
package license.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import portinglib.CanvasBase;
import userapp.GameCanvas;
import userapp.Phone;

/**
 * LicenseChecker's rules inside the running MIDlet, against a licence server on loopback that
 * refuses (901 denied, 902 expired) and against none. Each test starts without record store
 * spoon_mrc and leaves it deleted.
 */
public class LicenseCheckerTest {
	private static final String STORE = "spoon_mrc";
	/**
	 * Shared by all tests, taken once the phone is up.
	 */
	private static MIDlet midlet;
	private HttpServer server;
	/**
	 * A Vector because the handler adds from the server's own thread.
	 */
	private final List<String> requests = new Vector<String>();

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		// the game's own check must be over before a server listens on its URL
		Phone.waitFor("licence check", () -> (Boolean) Phone.read("licenseValid") || GameCanvas.trialOver);
		midlet = CanvasBase.getMIDlet();
		// target/test-phone.jad is shared: a run started at the same time may have rewritten it
		assertEquals("the JAD's verify URL", Phone.VERIFY_URL, midlet.getAppProperty(LicenseChecker.PROP_VERIFY_URL));
	}

	@Before
	@After
	public void clean() throws Exception {
		if (server != null) {
			// A delay of 0 frees the port at once for the next serve.
			server.stop(0);
			server = null;
		}
		deleteStore();
	}

	@AfterClass
	public static void deleteStore() throws Exception {
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (RecordStoreNotFoundException e) {
		}
	}

	/** A server on Phone.VERIFY_PORT answering every request with HTTP 200 and the given code. */
	private void serve(final int code) throws Exception {
		// Backlog 0 leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Phone.VERIFY_PORT), 0);
		server.createContext("/verify", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			// The code travels only in this header; length -1 sends a 200 with no body.
			exchange.getResponseHeaders().set("X-MRC-LicenseCode", String.valueOf(code));
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	private static int storeVersion() throws Exception {
		// Opened without creating it, so a missing store throws.
		RecordStore store = RecordStore.openRecordStore(STORE, false);
		try {
			return store.getVersion();
		} finally {
			store.closeRecordStore();
		}
	}

	@Test
	public void deniedBy901AndAsksWithTheJadIds() throws Exception {
		serve(901);
		LicenseChecker checker = new LicenseChecker(midlet, false);
		assertFalse(checker.verify(true));
		assertEquals(LicenseChecker.STATUS_DENIED, checker.getStatus());
		assertEquals(1, requests.size());
		String query = requests.get(0);
		// The trailing & shows the whole value was matched, not a prefix of a longer one.
		assertTrue(query, query.contains("appId=" + midlet.getAppProperty(LicenseChecker.PROP_PASS_ID) + "&"));
		assertTrue(query, query.contains("subid=" + midlet.getAppProperty(LicenseChecker.PROP_CARRIER_DEVICE_ID) + "&"));
	}

	@Test
	public void expiredBy902() throws Exception {
		serve(902);
		LicenseChecker checker = new LicenseChecker(midlet, false);
		assertFalse(checker.verify(true));
		assertEquals(LicenseChecker.STATUS_EXPIRED, checker.getStatus());
		// A new checker reads the refusal back from the record store.
		assertEquals("read back", LicenseChecker.STATUS_EXPIRED, new LicenseChecker(midlet, false).getStatus());
	}

	@Test
	public void savedRefusalHoldsWithoutServer() throws Exception {
		serve(901);
		assertFalse(new LicenseChecker(midlet, false).verify(true));
		// With no server left, the refusal can only come from the store.
		server.stop(0);
		server = null;
		LicenseChecker next = new LicenseChecker(midlet, false);
		assertEquals("read back before verify", LicenseChecker.STATUS_DENIED, next.getStatus());
		assertFalse(next.verify(true));
		assertEquals(LicenseChecker.STATUS_DENIED, next.getStatus());
	}

	@Test
	public void unknownCountsValidWithoutServerOrState() throws Exception {
		LicenseChecker checker = new LicenseChecker(midlet, false);
		// With no server and no saved state the check cannot connect, yet verify still passes and
		// the status stays NONE.
		assertTrue(checker.verify(true));
		assertEquals(LicenseChecker.STATUS_NONE, checker.getStatus());
	}

	@Test
	public void listenerGetsThePhasesInOrder() throws Exception {
		serve(901);
		final List<Byte> phases = new Vector<Byte>();
		new LicenseChecker(midlet, (phase, data) -> phases.add(phase), false).verify(true);
		assertEquals(Arrays.asList(LicenseChecker.PHASE_CONNECT, LicenseChecker.PHASE_FETCH,
				LicenseChecker.PHASE_VALIDATE, LicenseChecker.PHASE_SETTLE, LicenseChecker.PHASE_DONE),
				new ArrayList<Byte>(phases));
	}

	@Test
	public void cancelBeforeVerifyConnectsToNothingAndSavesNothing() throws Exception {
		serve(901);
		final List<Byte> phases = new Vector<Byte>();
		LicenseChecker checker = new LicenseChecker(midlet, (phase, data) -> phases.add(phase), false);
		int version = storeVersion();
		// Cancelled before verify, the check still passes, sends no request and connects to
		// nothing.
		checker.cancel(true);
		assertTrue(checker.verify(true));
		assertFalse(phases.toString(), phases.contains(LicenseChecker.PHASE_CONNECT));
		assertEquals(0, requests.size());
		assertEquals(LicenseChecker.STATUS_NONE, checker.getStatus());
		// A record store's version changes on every write, so an unchanged version means nothing
		// was written.
		assertEquals("nothing saved", version, storeVersion());
		assertEquals(LicenseChecker.STATUS_NONE, new LicenseChecker(midlet, false).getStatus());
	}

	@Test
	public void gameCheckRefusedWithCanvasRestoresTheScreen() throws Exception {
		serve(901);
		Display display = Display.getDisplay(midlet);
		Displayable before = display.getCurrent();
		// The game's own check, run with the canvas showing, must leave the same Displayable
		// current afterwards.
		assertFalse(CanvasBase.verifyLicense(true));
		assertEquals(1, requests.size());
		assertSame(before, display.getCurrent());
	}
}
