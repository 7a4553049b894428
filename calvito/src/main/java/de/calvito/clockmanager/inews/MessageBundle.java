/*
 * Returns message texts by key from a single resource bundle, loaded once when the class
 * initializes.
 */
package de.calvito.clockmanager.inews;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {

	private static final String BUNDLE_NAME="de.calvito.clockmanager.inews.messages";
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private MessageBundle() {		 
	}

	public static String getMessage(String key) {
		String returnValue = null;
		try {
			returnValue = bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw: the caller receives the key wrapped in exclamation
			// marks, so the gap shows up in the output.
			returnValue = '!' + key + '!';
		}
		return returnValue;
	}
}
