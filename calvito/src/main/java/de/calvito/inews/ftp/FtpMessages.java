/*
 * Looks up localized strings from a resource bundle that is loaded once, when the class loads. A
 * missing key comes back wrapped in exclamation marks: key "x" yields "!x!".
 */
package de.calvito.inews.ftp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FtpMessages {

	private static final String BUNDLE_NAME = "de.calvito.inews.ftp.messages"; //$NON-NLS-1$

	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private FtpMessages() {
	}

	public static String getMessage(String key) {
		try {
			return BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
