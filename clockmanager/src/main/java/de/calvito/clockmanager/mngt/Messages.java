/*
 * Fetches localized texts from a resource bundle that is loaded once, when the class is
 * initialized.
 */
package de.calvito.clockmanager.mngt;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String bundleName = "de.calvito.clockmanager.mngt.messages";

    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return Messages.bundle.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key is returned marked instead, for example "foo" becomes "!foo!".
            return '!' + key + '!';
        }
    }
}
