/*
 * Looks up heartbeat texts, such as the stopped-publisher error, in a bundle loaded once; a
 * missing key returns !key! instead of throwing.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "de.calvito.clockmanager.heartbeat.messages";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getMessage(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch(MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
