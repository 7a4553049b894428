/*
 * Resolves client-side message texts by key from one resource bundle loaded at class
 * initialization; an unknown key comes back between exclamation marks, e.g. !abc! for abc.
 */
package de.calvito.clockmanager.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClockClientMessages {

    private static final String BUNDLE_NAME = "de.calvito.clockmanager.client.messages";

    private static final ResourceBundle bundle = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private ClockClientMessages() {
    }

    public static String getMessage(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
