package license.verify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Library to perform web based license verification.
 * The LicenseChecker class is the interface to the license
 * checks. Creates the LicenseChecker object with the following
 * forms:
 *
 * <ul>
 *
 *	<li><code>LicenseChecker(MIDlet midlet, boolean showCanvas)</code></li>
 *	<li><code>LicenseChecker(MIDlet midlet, LicenseListener listener, 
 *												boolean showCanvas)</code></li>
 * </ul>
 *
 * The <code>showCanvas</code> boolean parameter determines whether or not
 * a canvas should be displayed while the check is running.
 * Methods of this class accept boolean values as well to determine whether
 * they should return immediately or block until the request is fullfilled.
 *
 */
public final class LicenseChecker {
	/**
	 * Used to denote in <code>LicenseChecker</code> that
	 * verification is suppressed.
	 */
	public static final byte MODE_NONE = 0;
	
	/**
	 * Used to denote in <code>LicenseChecker</code> that
	 * verification is on.
	 */
	public static final byte MODE_DEFAULT = MODE_NONE + 1;
	
	/**
	 * Used to denote in <code>LicenseChecker</code> that
	 * verification is forced.
	 */
	public static final byte MODE_FORCED = MODE_DEFAULT + 2;
	
	/**
	 * This constant refers to the
	 * <code>CarrierDeviceId</code> property of the application.
	 * The value is obtained from a midlet
	 * descriptor or a jad file. To customize this property, 
	 * your JAD file should have an entry associated with
	 * this key. There are a number of user properties that can be set.
	 * This particular property is required. 
	 *
	 * To define this value within midlet definitions, add
	 *
	 * CarrierDeviceId: value
	 *
	 * For example,
	 *
	 * CarrierDeviceId: 100
	 *
	 */
	public static final String PROP_CARRIER_DEVICE_ID = "CarrierDeviceId";
	
	/**
	 * This constant refers to the
	 * <code>MRC-VerifyUrl</code> property of the application.
	 * The value is obtained from a midlet
	 * descriptor or a jad file. To customize this property, 
	 * your JAD file should have an entry associated with
	 * this key. There are a number of user properties that can be set.
	 * This particular property is required.
	 *
	 * To define this value within midlet definitions, add
	 *
	 * MRC-VerifyUrl: value
	 *
	 * For example,
	 *
	 * MRC-VerifyUrl: http://verify.example/check
	 *
	 *
	 */
	public static final String PROP_VERIFY_URL = "MRC-VerifyUrl";
	
	/**
	 * This constant refers to the
	 * <code>QPassId</code> property of the application.
	 * The value is obtained from a midlet
	 * descriptor or a jad file. To customize this property, 
	 * your JAD file should have an entry associated with
	 * this key. There are a number of user properties that can be set.
	 * This particular property is required.
	 *
	 * To define this value within midlet definitions, add
	 *
	 * QPassId: value
	 *
	 * For example,
	 *
	 * QPassId: 100
	 *
	 */
	public static final String PROP_PASS_ID = "QPassId";
	
	/**
	 * This optional constant refers to the
	 * <code>MRC-AllwaysVerify</code> property of the application.
	 * The value is obtained from a midlet
	 * descriptor or a jad file. To customize this property, 
	 * your JAD file should have an entry associated with
	 * this key. There are a number of user properties that can be set.
	 * This particular property is optional and by default set to false.
	 *
	 * To define this value within midlet definitions, add
	 *
	 * MRC-AllwaysVerify: value
	 *
	 * For example,
	 *
	 * MRC-AllwaysVerify: true
	 * MRC-AllwaysVerify: TRUE
	 *
	 * Any other provided value will be interpreted as false and
	 * this keyword does not need to be present in the JAD file.
	 *
	 */
	public static final String PROP_ALWAYS_VERIFY = "MRC-AllwaysVerify";
	
	/**
	 * Number of milliseconds in one day
	 */
	public static final long ONE_DAY_MILLIS = 86400000;
	
	/**
	 * A value to represent no status known
	 * for the current session
	 */
	public static final byte STATUS_NONE = -1;
	
	/**
	 * A value to represent a valid state for the
	 * current session
	 */
	public static final byte STATUS_VALID = 0;
	
	/**
	 * A value to represent an expired
	 * state for the current session
	 */
	public static final byte STATUS_EXPIRED = 1;
	
	/**
	 * A value to represent a denied state
	 * for the current session.
	 */
	public static final byte STATUS_DENIED = 2;
	
	/**
	 * A value to represent an error state
	 * for the current session.
	 */
	public static final byte STATUS_ERROR = 3;
	
	/**
	 * Phase of verification where connections are
	 * opened.
	 */
	public static final byte PHASE_CONNECT = 0;
	
	/**
	 * Phase of verification where data is
	 * transferred from the license server.
	 */
	public static final byte PHASE_FETCH = 1;
	
	/**
	 * Phase of verification where data is
	 * interpreted.
	 */
	public static final byte PHASE_VALIDATE = 2;
	
	/**
	 * Phase of verification after the server
	 * response has been applied.
	 */
	public static final byte PHASE_SETTLE = 3;
	
	/**
	 * Phase of verification where the results
	 * of the transaction are displayed.
	 */
	public static final byte PHASE_DONE = 4;
	
	/**
	 * Reference to the rendering surface
	 */
	private LicenseCanvas canvas = null;
	
	/**
	 * Reference to the listener (if available)
	 */
	private LicenseListener listener = null;
	
	/**
	 * Phase of the current check
	 */
	private byte phase = PHASE_CONNECT - 1;
	
	/**
	 * Instance of the executing midlet
	 */
	private MIDlet midlet = null;
	
	/**
	 * Current state of the license
	 */
	private byte status = STATUS_NONE;
	
	/**
	 * Whether or not the user wants the check to
	 * be visible to the end user.
	 */
	private boolean showCanvas = false;
	
	/**
	 * Creates an instance of the LicenseChecker.
	 *
	 * @param m the current executing midlet
	 * @param displayCanvas a boolean value to display a progress
	 *			bar
	 */
	public LicenseChecker(MIDlet m, boolean displayCanvas)
		throws LicenseException {
		
		//remember items
		midlet = m;
		// The midlet must be assigned before the canvas is built, because the LicenseCanvas
		// constructor reads the descriptor properties through it and throws LicenseException if
		// any required one is missing.
		showCanvas = displayCanvas;
		
		//always allocate canvas since we use it
		canvas = new LicenseCanvas();
		
	}
	
	/**
	 * Creates an instance of the LicenseChecker that
	 * notifies the specified listener about the check progress.
	 *
	 * @param m the current executing midlet
	 * @param callback the listener to notify
	 * @param displayCanvas a boolean value to display a progress
	 *			bar
	 */
	public LicenseChecker(MIDlet m, LicenseListener callback, boolean displayCanvas)
		throws LicenseException {
		// The listener is set only after the canvas exists, so nothing run during construction can
		// notify it.
		this(m, displayCanvas);
		
		//remember listener
		listener = callback;
	}
	
	/**
	 * Cancels the transaction in progress.
	 *
	 * @param wait true to block, false to not block
	 */
	public final void cancel(boolean wait) {
		if ( canvas != null ) {
			canvas.cancel(wait);
		}
	}
	
	/**
	 * Obtains the current status of the check
	 *
	 * @return current status
	 */
	public final byte getStatus() {
		// Until a check finishes, this is the status restored from the record store, so it can
		// reflect an earlier session.
		return status;
	}
	
	/**
	 * Obtains the current phase of the check
	 *
	 * @return current phase
	 */
	public final byte getPhase() {
		// Holds PHASE_CONNECT - 1, i.e. -1, until the first progress update of a check.
		return phase;
	}
	
	/**
	 * Performs a check that decides what action needs to be
	 * taken based on the stored license state.
	 *
	 * @param wait true to block, false to not block
	 */
	public final boolean verify(boolean wait) {
		if ( canvas != null ) {
			// A non-blocking call returns the result as it stood before the worker finished.
			return canvas.verify(wait);
		} else {
			return false;
		}
	}
	
	/**
	 * These static accessors let the inner LicenseCanvas read and write the outer fields; the
	 * setters return the value they stored.
	 */
	static final MIDlet getMidlet(LicenseChecker checker) {
		return checker.midlet;
	}
	
	static final boolean isShowCanvas(LicenseChecker checker) {
		return checker.showCanvas;
	}
	
	static final byte getStatusOf(LicenseChecker checker) {
		return checker.status;
	}
	
	static final LicenseListener getListener(LicenseChecker checker) {
		return checker.listener;
	}
	
	static final LicenseChecker.LicenseCanvas getCanvas(LicenseChecker checker) {
		return checker.canvas;
	}
	
	static final byte setStatus(LicenseChecker checker, byte value) {
		checker.status = value;
		return value;
	}
	
	static final byte setPhase(LicenseChecker checker, byte value) {
		checker.phase = value;
		return value;
	}
	
	static final byte getPhaseOf(LicenseChecker checker) {
		return checker.phase;
	}
	
	/**
	 * Provides the canvas or non-canvas logic
	 */
	private class LicenseCanvas
		extends Canvas
		implements Runnable {
		
		/**
		 * When was the last time a verification is done in milliseconds
		 */
		private long lastCheck = -1;
		
		/**
		 * Last time it was verified to be valid
		 */
		private long lastValid = -1;
		
		/**
		 * A tracking number that identifies the device that this
		 * application is associated with.
		 */
		private String deviceId = null;
		
		/**
		 * Where verification attempts are made.
		 */
		private String verifyUrl = null;
		
		/**
		 * The working thread
		 */
		private Thread worker = null;
		
		/**
		 * Whether or not someone wants to cancel the check
		 */
		private boolean cancelled = false;
		
		/**
		 * Height of the progress
		 */
		private int barHeight = 32;
		
		/**
		 * Icon shown in the status bar
		 */
		private Image icon = null;
		
		/**
		 * Text associated with the status bar
		 */
		private String statusText = null;
		
		/**
		 * QPassId for this midlet
		 */
		private String passId = null;
		
		/**
		 * Specifies the last code returned by the server
		 */
		private int responseCode = -2;
		
		/**
		 * Specifies the HTTP Connection established for the
		 * current request
		 */
		private HttpConnection connection = null;
		
		/**
		 * Needs a fetch
		 */
		private boolean needsVerify = true;
		
		/**
		 * Reads the descriptor properties, builds the
		 * verification URL and restores the saved state.
		 */
		protected LicenseCanvas()
			throws LicenseException {
			
			//look up the verification URL
			verifyUrl = getMidlet(LicenseChecker.this).getAppProperty(PROP_VERIFY_URL);
			// Properties are checked in the order URL, device id, pass id; the exception message
			// names the first one missing.
			if ( verifyUrl == null ) {
				throw new LicenseException(PROP_VERIFY_URL);
			}
			
			//read current properties
			deviceId = getMidlet(LicenseChecker.this).getAppProperty(PROP_CARRIER_DEVICE_ID);
			if ( deviceId == null ) {
				throw new LicenseException(PROP_CARRIER_DEVICE_ID);
			}
			
			//pass id of this midlet
			passId = getMidlet(LicenseChecker.this).getAppProperty(PROP_PASS_ID);
			if ( passId == null ) {
				throw new LicenseException(PROP_PASS_ID);
			}
			
			//compile the URL for verification
			//append request parameters to the url
			verifyUrl = verifyUrl + "?appId=" + passId + "&subid=" + deviceId
						+ "&apiVer=" + 1 + "." + 0
						+ "." + 3;
			
			//load information about ourselves
			loadState();
			
			//and immediately save it back
			saveState();
			
			
			//get the canvas icon and status bar if any
			if ( isShowCanvas(LicenseChecker.this) ) {
				// Without a shown canvas the bar keeps its default height of 32.
				layoutBar();
			}
		}
		
		/**
		 * Allows one to perform verification via
		 * the synchronous interface.
		 *
		 * @param wait true to block, false to not block
		 */
		protected final synchronized boolean verify(boolean wait) {
			//try to grab existing worker otherwise start it
			Thread curr = worker;
			// The worker runs for a real check, or when a listener must be told the cached result.
			boolean doCheck = false;
			
			//needs a current time
			long CURRENT_TIME = System.currentTimeMillis();
			
			//and perhaps a check
			try {
			
				//decide if any action is needed
				if ( (getStatusOf(LicenseChecker.this) != STATUS_VALID) || (CURRENT_TIME >= lastCheck + ONE_DAY_MILLIS) ) {
					// lastCheck starts at -1, so the first call always checks; later a check
					// repeats once 86,400,000 ms have passed since lastCheck.
					doCheck = true;
					needsVerify = true;
				} else {
				
					//otherwise run only to alert the listener
					doCheck = (getListener(LicenseChecker.this) != null);
					
					//this is not a verification
					needsVerify = false;
					
					//but is always verify on?
					String alwaysVerify = getMidlet(LicenseChecker.this).getAppProperty(PROP_ALWAYS_VERIFY);
					if ( alwaysVerify != null ) {
						// Only the exact strings "true" and "TRUE" turn this on; "True" does not.
						if ( alwaysVerify.equals("true") || alwaysVerify.equals("TRUE") ) {
							needsVerify = true;
							doCheck = true;
						}
					}
				}
				
				//start the worker if needed
				if ( doCheck ) {
					// A worker already running is reused through curr instead of starting a second
					// thread.
					if ( worker == null ) {
						curr = worker = new Thread((Runnable)this);
						worker.start();
						
						//yield to let the thread run
						Thread.yield();
					}
					
					//Now join if not null
					if ( curr != null ) {
						// join happens while this method holds the lock, so other verify calls
						// wait until the worker ends.
						if ( wait ) {
							//block only if someone asks
							curr.join();
						}
					}
				}
			} catch ( Exception exc2 ) {
				//ignore an interrupt error for now
			}
			
			//and return the information (must be current)
			return isValid();
		}
		
		/**
		 * Performs low level operations to
		 * cancel the refresh operation.
		 *
		 * @param wait true to block, false to not block
		 */
		protected final void cancel(boolean wait) {
		
			//cancel return and try to disconnect
			cancelled = true;
			
			//do it only if a worker is running
			if ( worker != null ) {
				// Without wait only the flag is set; the worker notices it at its next check of
				// cancelled.
				if ( wait ) {
					try {
						//close the connection so the worker stops waiting
						if ( connection != null ) {
							connection.close();
						}
						
						//release reference
						connection = null;
						
						//Join so it does not send completion notices
						worker.join();
					} catch ( Exception exc ) {
					}
				}
			}
		}
		
		/**
		 * Computes the height of the status bar
		 */
		private void layoutBar() {
		
			try { 
				//currently load icon or leave it null
				icon = loadIcon();
				
				//may vary
				if ( icon != null ) {
				
					// The bar is 4 pixels taller than the icon, e.g. a 48-pixel icon gives 52.
					barHeight = icon.getHeight() + 4;
					
					//rule of 16 if possible
					if ( (barHeight > 32 + 32 + 4) && (getHeight() <= 128) ) {
						// On screens up to 128 pixels tall, an icon taller than 64 pixels makes
						// barHeight exceed 68, so it is cut to 64.
						barHeight = 64;
					}
				} else {
					
					//rule of 16 if possible
					if ( getHeight() <= 128 ) {
						// With no icon the bar is 64 pixels on short screens and 32 otherwise.
						barHeight = 64;
					} else {
						barHeight = 32;
					}
				}
			} catch ( Exception exc ) {
				//just ignore
			}
		}
		
		/**
		 * Loads an icon off the closest MIDlet property
		 * definition.
		 */
		private Image loadIcon() {
		
			//use a default location of nothing
			Image ret = null;
			
			try { 
				//check if we have a look up location
				String lookUp = getMidlet(LicenseChecker.this).getAppProperty("MIDlet-Icon");
				if ( lookUp == null ) {
					// MIDlet-1 holds name, icon and class separated by commas, e.g.
					// "Game,/icon.png,Main" yields "/icon.png"; fewer than two commas makes
					// substring throw and the icon stays null.
					lookUp = getMidlet(LicenseChecker.this).getAppProperty("MIDlet-1");
					if ( lookUp != null ) {
						int firstIndex = lookUp.indexOf(",");
						int lastIndex = lookUp.indexOf(",", firstIndex + 1);
						
						//pull out the name of the file
						lookUp = lookUp.substring(firstIndex + 1, lastIndex);
					}
				}
				
				// A blank icon field means no icon.
				if ( (lookUp != null) && (lookUp.trim().length() != 0) ) {
					ret = Image.createImage(lookUp);
				}
			} catch ( Exception exc ) {
				//just ignore
			}
			
			return ret;
		}
		
		/**
		 * Stores our current state across a record
		 * store
		 */
		private void saveState() {
		
			//var
			RecordStore store = null;
			DataOutputStream dos = null;
			ByteArrayOutputStream bos = null;
			
			try {
			
				//open a recordstore for us
				store = RecordStore.openRecordStore("spoon_mrc", true);
				
				//was able to use it
				if ( store != null ) {
					//local vars
					bos = new ByteArrayOutputStream();
					// Record layout is one status byte, then lastCheck and lastValid as 8-byte
					// longs, 17 bytes in all; loadState reads them back in the same order.
					dos = new DataOutputStream(bos);
					
					//write status about us
					dos.write(getStatusOf(LicenseChecker.this));
					dos.writeLong(lastCheck);
					
					//correct for 1st run
					if ( lastValid <= 0 ) {
						// On the first run both values are -1, so lastValid stays -1.
						lastValid = lastCheck;
					}
					
					//write
					dos.writeLong(lastValid);
					
					//have we written before
					if ( store.getNumRecords() <= 0 ) {
						//write a new record
						store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
					} else {
						//reuse record
						store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
					}
					
					//clean up after us
					bos.close();
					bos = null;
					
					//close up op
					dos.close();
					dos = null;
					
					//close up store
					store.closeRecordStore();
					store = null;
				}
			} catch ( Exception exc ) {
				//ignore for now
			} finally {
				//cleanup
				try {
					if ( dos != null ) {
						dos.close();
					}
				} catch ( Exception exc2 ) {
				}
				
				//cleanup
				try {
					if ( bos != null ) {
						bos.close();
					}
				} catch ( Exception exc2 ) {
				}
				
				//cleanup
				try {
					if ( store != null ) {
						store.closeRecordStore();
					}
				} catch ( Exception exc2 ) {
				}
			}
		}
		
		/**
		 * Loads data out of the record store.
		 */
		private void loadState() {
			//var
			RecordStore store = null;
			DataInputStream dis = null;
			ByteArrayInputStream bis = null;
			
			// The constructor calls this before saveState, so the store exists and holds the
			// current values from then on.
			try {
				//open & attempt to read a record
				store = RecordStore.openRecordStore("spoon_mrc", false);
				// On the first run the store does not exist and opening it throws; the catch keeps
				// the defaults STATUS_NONE and -1 timestamps.
				if ( store != null ) {
					//open a byte array input stream
					bis = new ByteArrayInputStream(store.getRecord(1));
					dis = new DataInputStream(bis);
					
					//read all pieces out
					setStatus(LicenseChecker.this, dis.readByte());
					// A truncated record throws here, leaving the fields read so far updated.
					lastCheck = dis.readLong();
					
					//last valid timestamp
					lastValid = dis.readLong();
					
					//clean up
					dis.close();
					dis = null;
					bis.close();
					bis = null;
					
					//clean up
					store.closeRecordStore();
					store = null;
				}
			} catch ( Exception exc ) {
				//ignore for now
			} finally {
				//cleanup
				try {
					if ( dis != null ) {
						dis.close();
					}
				} catch ( Exception exc2 ) {
				}
				
				//cleanup
				try {
					if ( bis != null ) {
						bis.close();
					}
				} catch ( Exception exc2 ) {
				}
				
				//cleanup
				try {
					if ( store != null ) {
						store.closeRecordStore();
					}
				} catch ( Exception exc2 ) {
				}
			}
		}
		
		/**
		 * Requests the license code from the server and
		 * stores it in the response code.
		 */
		private String fetchLicense() {
			//by default no response
			String reply = null;
			
			//easy operations
			String verifyUrl = this.verifyUrl + "&rnd=" + System.currentTimeMillis();
			
			//open the connection
			try {
				//update connection phase
				updateProgress(PHASE_CONNECT);
				connection = (HttpConnection)Connector.open(verifyUrl);
				
				//try to read information from the connection only if one exists
				if ( connection != null ) {
					//try to connect
					connection.openDataInputStream();
					
					//ask for the response code
					responseCode = connection.getResponseCode();
				}
				
				//now data has been downloaded
				updateProgress(PHASE_FETCH);
				
				//ok so did we get the code ok?
				if ( responseCode == 200 ) {
					//use the headers available for this implementation
					responseCode = connection.getHeaderFieldInt("X-MRC-LicenseCode", -2);
				} else {
					// Any HTTP status other than 200 becomes -2, the same as a missing or
					// non-numeric license header.
					responseCode = -2;
				}
				
				//clean up after us
				if ( connection != null ) {
					connection.close();
				}
				
				//reset reference
				connection = null;
			} catch ( SecurityException exc ) {
				//did not have connect permissions
				reply = null;
				// -1 marks a refused connect permission; run treats it as the grace-period case.
				responseCode = -1;
			} catch ( Exception exc ) {
				//any error is captured here
				reply = null;
				// All other failures give -2, which run handles by only stamping lastCheck.
				responseCode = -2;
			} finally {
				//now close connection
				try {
					// connection is a field so cancel can close it from another thread; it is
					// cleared here on every path.
					if ( connection != null ) {
						connection.close();
					}
					connection = null;
				} catch ( Exception exc2 ) {
					connection = null;
				}
			}
			
			//done reading here
			return reply;
		}
		
		/**
		 * Renders the canvas with a progress indicator
		 */
		protected final void paint(Graphics g) {
			//local use
			int textX = 0;
			// The bar is centered vertically and moved up one pixel, e.g. a 160-pixel screen with
			// a 32-pixel bar gives textY 63, outline rows 63 to 96 and fill rows 64 to 95.
			int textY = 0;
			boolean centerText = true;
			
			//current x point of the operation
			textX = getWidth() >> 1;
			
			//fill background with white
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			
			//compute x, y point of origin for the progress bar
			textY = (getHeight() >> 1) - (barHeight >> 1);
			
			//try to render the progress
			textY--;
			
			//paint bar background
			g.setColor(0x0);
			g.drawRect(0, textY, getWidth() - 1, barHeight + 1);
			
			//fill in the lower part to make this two toned
			g.setColor(0x0);
			g.fillRect(1, textY + 1, getWidth() - 1, barHeight);
			
			//work on icon
			if ( icon != null ) {
				//render the surface here
				g.drawImage(icon, 1, textY + 2, Graphics.LEFT | Graphics.TOP);
				
				//align the text next to the icon if it does not fit centered
				if ( statusText != null ) {
					int textWidth = g.getFont().stringWidth(statusText);
					
					//allow for a border
					int iconPadding = icon.getWidth() + 1 + 4;
					// Text that does not fit centered starts right of the icon, e.g. a 16-pixel
					// icon gives padding 21 and text at x 20.
					if ( getWidth() - iconPadding < textWidth ) {
						textX = iconPadding - 1;
						centerText = false;
					}
				}
			}
			
			//work on text
			if ( statusText != null ) {
				// White text over the black bar filled above.
				g.setColor(255, 255, 255);
				
				//render the string so it fit properly
				g.drawString(statusText, textX, textY + (barHeight >> 2) - 2, 
								Graphics.TOP | (centerText ? Graphics.HCENTER : Graphics.LEFT));
			}
		}
		
		/**
		 * Implements the ever run method. Checks with the
		 * server whether or not the license is valid and
		 * stores the result.
		 */
		public void run() {
			//old holder of the current display
			Displayable oldHolder = null;
			Display display = null;
			
			//timestamp handed to the state updates
			long lastTime = -1;
			long CURRENT_TIME = -1;
			
			//assume current time
			CURRENT_TIME = System.currentTimeMillis();
			
			try {
				// The previous screen is kept so it can be restored when the check ends.
				if ( isShowCanvas(LicenseChecker.this) ) {
					if ( !cancelled ) {
						display = Display.getDisplay(getMidlet(LicenseChecker.this));
						oldHolder = display.getCurrent();
						
						//set the current to us and reupdate
						display.setCurrent(this);
						repaint();
						serviceRepaints();
					}
				}
				
				//rebuild the response
				if ( !cancelled ) {
					if ( needsVerify ) {
						// Listener-only runs skip the network and leave the stored state
						// untouched.
						fetchLicense();
					}
				}
				
				//next frame
				if ( !cancelled ) {
					updateProgress(PHASE_VALIDATE);
				}
				
				//repaint required here
				if ( isShowCanvas(LicenseChecker.this) && !cancelled && needsVerify ) {
					repaint();
					serviceRepaints();
				}
				
				//next frame has been processed
				if ( !cancelled && isShowCanvas(LicenseChecker.this) && needsVerify ) {
					repaint();
					serviceRepaints();
				}
				
				//check for any changes and alert the user as ness
				if ( !cancelled && needsVerify ) {
					// 900 is valid, 901 denied, 902 expired, 903 unknown, -1 grace period;
					// lastTime stays -1 and the mark methods do not read their first argument.
					switch ( responseCode ) {
						
						case -1:
							applyGracePeriod(lastTime, CURRENT_TIME);
						
							//no permission to connect
							break;
						
						case 900:
							//we are valid
							markValid(lastTime, CURRENT_TIME);
							break;
						
						case 902:
							//we have expired
							markExpired(lastTime, CURRENT_TIME);
							break;
						
						case 901:
							//license has been denied
							markDenied(lastTime, CURRENT_TIME);
							break;
						
						case 903:
							//we don't know
							markUnknown(lastTime, CURRENT_TIME);
							break;
						
						default:
							//give the default a time stamp
							if ( lastCheck <= 0 ) {
								// Other codes, including -2, keep the status and only stamp
								// lastCheck if it was never set.
								lastCheck = CURRENT_TIME;
							}
					}
				}
				
				//process final frame
				updateProgress(PHASE_SETTLE);
				
				//transition state is not needed
				updateProgress(PHASE_DONE);
				
				if ( isShowCanvas(LicenseChecker.this) ) {
					if ( !cancelled ) {
						repaint();
						serviceRepaints();
					
						//give sometime to clear the canvas in case it did
						//not get a chance to when saving state
						if ( needsVerify ) {
							//wait if we did a verify
							Thread.sleep(100);
						} else {
							//yield only
							Thread.yield();
						}
						
						//and one last time
						repaint();
						serviceRepaints();
					}
				}
				
				// A cancelled run or a listener-only run persists nothing.
				if ( !cancelled && needsVerify ) {
					//whether valid or error or not save state
					//that indicates a timestamp change and what was the
					//last valid timestamp
					saveState();
				}
				
				//update visual UI to a dismissed state
				if ( isShowCanvas(LicenseChecker.this) ) {
					// This block does not test cancelled, so cancel(true) also waits out the
					// 2-second pause.
					repaint();
					serviceRepaints();
				
					//wait some time
					Thread.sleep(2000);
					
					//finally restore the old display
					if ( oldHolder != null ) {
						// The canvas stays current if nothing was displayed before it.
						display.setCurrent(oldHolder);
						repaint();
						serviceRepaints();
					}
				}
				
				//done at this point
			} catch ( Exception exc ) {
			}
			
			//release field
			worker = null;
			
			//remove unessessary objects
			releaseResources();
		}
		
		/**
		 * Records that the server reported an unknown
		 * license state.
		 */
		private void markUnknown(long lastCheck, long currentTime) {
			//record this transaction
			this.lastCheck = currentTime;
			
			//reset to no known status
			setStatus(LicenseChecker.this, STATUS_NONE);
		}
		
		/**
		 * Allows a client to remain in the grace period
		 * while it has not yet expired
		 */
		private void applyGracePeriod(long lastCheck, long currentTime) {
			//remember this action
			this.lastCheck = currentTime;
			
			//we must be in a state where we can run
			if ( getStatusOf(LicenseChecker.this) == STATUS_NONE ) {
				//have we exceeded last grace period timer
				if ( lastValid > 0 ) {
					// Denied once a full day has passed since lastValid, e.g. lastValid 1,000,000
					// denies at 87,400,000 or later; statuses other than STATUS_NONE are left
					// alone.
					if ( lastValid + ONE_DAY_MILLIS <= currentTime ) {
						//we have ran out of grace ticks
						//so we are out of run cycles
						markDenied(currentTime, currentTime);
						
					}
				}
			}
		}
		
		/**
		 * Performs releasing low level resources associated
		 * with this control operation.
		 */
		private void releaseResources() {
			// Also closes a connection left open if fetchLicense was interrupted.
			try { 
				//notify the system that we need to collect
				java.lang.System.gc();
				
				//low level release of resources request
				Thread.yield();
				
				//has it not been closed?
				if ( connection != null ) {
					connection.close();
				}
			} catch ( Exception exc ) {
				//ignore failures while releasing resources
			}
		}
		
		/**
		 * Records that the license has been
		 * reported valid.
		 */
		private void markValid(long lastCheck, long currentTime) {
			//record our time
			this.lastCheck = currentTime;
			
			//low state
			LicenseChecker.setStatus(LicenseChecker.this, STATUS_VALID);
		}
		
		/**
		 * Evaluates whether or not the current state of the
		 * licensing is valid or not yet known.
		 */
		private boolean isValid() {
			
			//just decide the results
			if ( (getStatusOf(LicenseChecker.this) == STATUS_VALID)
				|| (getStatusOf(LicenseChecker.this) == STATUS_NONE) ) {
				// An unknown status counts as valid, so a device that has never received an answer
				// is allowed to run.
				return true;
			}
			
			//default a false
			return false;
		}
		
		/**
		 * Alerts the user that a frame was processed
		 * and that we need to move onto the next one.
		 */
		private void updateProgress(byte phase) {
			try { 
				//remember current state
				LicenseChecker.setPhase(LicenseChecker.this, phase);
				
				//update the status text when the canvas is shown
				if ( isShowCanvas(LicenseChecker.this) ) {
					//based on phase
					switch ( getPhaseOf(LicenseChecker.this) ) {
					
						// PHASE_SETTLE has no case and keeps the previous text.
						case PHASE_CONNECT:
							statusText = "Connecting...";
							break;
						
						case PHASE_FETCH:
							statusText = "Retrieving Data...";
							break;
						
						case PHASE_VALIDATE:
							statusText = "Validating License...";
							break;
						
						// Reached after the response is applied, so the text shows the new status.
						case PHASE_DONE:
							//check result codes
							if ( isValid() ) {
								statusText = "License Valid";
							} else {
								statusText = "Invalid License";
							}
							break;
					}
				}
				
				//notify the listener
				if ( getListener(LicenseChecker.this) != null ) {
					// Called on the worker thread with null data for every phase; exceptions from
					// the listener are swallowed.
					getListener(LicenseChecker.this).onProgress(phase, null);
				}
			} catch ( Exception exc ) {
				//just do nothing
			}
		}
		
		/**
		 * Records that the license has been
		 * denied.
		 */
		private void markDenied(long lastCheck, long currentTime) {
			//remember our state
			this.lastCheck = currentTime;
			
			//low level state
			LicenseChecker.setStatus(LicenseChecker.this, STATUS_DENIED);
		}
		
		/**
		 * Records that the license has
		 * expired.
		 */
		private void markExpired(long lastCheck, long currentTime) {
			//remember our state
			this.lastCheck = currentTime;
			
			//just record the state
			LicenseChecker.setStatus(LicenseChecker.this, STATUS_EXPIRED);
		}
	}
}
