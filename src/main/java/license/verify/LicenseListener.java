package license.verify;

/**
 * Provides a listener to track the progress of
 * the license check within the specified LicenseChecker.
 *
 * @see license.verify.LicenseChecker
 */
public interface LicenseListener {
	/**
	 * Notifies the listener of the current verification phase.
	 *
	 * @param progress progress identifier
	 * @param data extra data for this notification if present
	 */
	public void onProgress(byte progress, Object data);
}
