/*
 * Looks up server-side texts by key in one resource bundle loaded when the class initializes; a
 * missing key comes back between exclamation marks, e.g. !abc! for abc.
 */
package de.calvito.clockmanager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClockManagerMessages {
    private static final String BUNDLE_NAME = "de.calvito.clockmanager.messages";

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private ClockManagerMessages() {
    }

    public static String getMessage(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
