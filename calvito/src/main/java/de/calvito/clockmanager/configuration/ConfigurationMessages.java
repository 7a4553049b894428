/*
 * Looks up localized texts for the configuration package in the messages resource bundle, which is
 * loaded once when the class initializes.
 */
package de.calvito.clockmanager.configuration;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ConfigurationMessages {
	private static final String BUNDLE_NAME = "de.calvito.clockmanager.configuration.messages"; //$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private ConfigurationMessages() {
	}

	public static String getMessage(String key) {
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key does not throw; it returns the key wrapped in exclamation marks, so
            // "foo" gives "!foo!".
            return '!' + key + '!'; 
        }
	}
}
