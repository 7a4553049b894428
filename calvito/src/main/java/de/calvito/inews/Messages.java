package de.calvito.inews;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.calvito.inews.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialization, so a missing bundle makes the first use of this class
	 * fail.
	 */
	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Looks in the messages resource bundle for the given key.
	 * 
	 * @param key -
	 *            the resource bundle key
	 * @return - String for value of key, if key not found, returns <b>!key!</b>
	 */
	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key in exclamation marks, e.g. !INewsBuilder.noConfigFile!,
			// so callers always get a string.
			return new StringBuilder().append('!').append(key).append('!')
					.toString();
		}
	}

}
