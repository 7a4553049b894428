/*
 * Resolves message keys against one resource bundle, loaded once when the class initialises; a
 * missing key returns the key wrapped in exclamation marks.
 */
package de.calvito.clockmanager.live;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "de.calvito.clockmanager.live.messages";
	
	/**
	 * Loaded during class initialisation, so a missing bundle fails on the first use of Messages,
	 * not in getMessage.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Not meant to be instantiated; only the static getMessage is used.
	 */
	private Messages() {
		// don't instantiate
	}
	
	public static String getMessage(String string) {
		try {
			return bundle.getString(string);
		} catch (MissingResourceException e) {
			// Example: an unknown key "LiveFrame.x" yields "!LiveFrame.x!", so missing texts show
			// up in the UI instead of throwing.
			return '!' + string + '!';
		}
	}

}
