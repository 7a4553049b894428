package de.calvito.clockmanager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Provides named access to i18n messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.calvito.clockmanager.messages";

	/**
	 * Loaded once at class initialization. A missing bundle makes the class fail to initialize.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns a i18n message for the given name. Returns &#33;name&#33; if
	 * there is no message with that key.
	 * 
	 * @param key
	 *            the name of the message
	 * @return the message or &#33;name&#33;
	 */
	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is not an error. For example, key "X" yields "!X!".
			return '!' + key + '!';
		}
	}
}
