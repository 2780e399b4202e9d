package license.verify;

/**
 * An exception type to capture exceptions for properties that are
 * not defined in the midlet descriptor properly.
 *
 */
public class LicenseException
	extends Exception {
	
	/**
	 * Constructs an instance of LicenseException object
	 * without a message.
	 */
	public LicenseException() {
		super();
	}
	
	/**
	 * Constructs an instance of LicenseException object
	 * with the specified message
	 *
	 * @param msg	the message
	 */
	public LicenseException(String msg) {
		// When thrown by LicenseChecker, the message is the name of the missing descriptor
		// property.
		super(msg);
	}

}
