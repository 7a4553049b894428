/*
 * Looks up client texts in the messages resource bundle. A missing key comes back wrapped in
 * exclamation marks instead of throwing, so key X yields !X!.
 */
package de.calvito.clockmanager.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.calvito.clockmanager.client.messages"; //$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
