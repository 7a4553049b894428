package de.calvito.clockmanager.license;

import de.calvito.clockmanager.Messages;

/**
 * STAND-IN: the licence check of the clock server cannot be had here. This replacement always
 * refuses: there is no licence, so the factory is never started by the daemon.
 */
public class License {

	private License() {
	}

	/**
	 * There is never a valid licence.
	 */
	public static boolean isValid() {
		return false;
	}

	/**
	 * Nothing is held, so nothing is removed.
	 */
	public static void removeLicense() {
	}

	public static String expirationString() {
		return Messages.getMessage("License.noLicense");
	}
}
