/*
 * Looks up localized message text by key in one resource bundle, loaded once when the class is
 * first used.
 */
package de.calvito.inews.queue;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Allows easy access to localized messages.
 *
 */
public class MessageBundle {
	
    private static final String BUNDLE_NAME = "de.calvito.inews.queue.messages"; //$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private MessageBundle() {
		//do nothing
	}
	
	public static String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A key the bundle lacks, such as "Foo", comes back as "!Foo!" instead of an
			// exception.
			return '!' + key + '!';
		}
	}
}
