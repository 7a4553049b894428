/*
 * Checked exception ClockClient throws when it cannot reach a factory or server or cannot register
 * with the chosen server; it carries only a message and a cause.
 */
package de.calvito.clockmanager.client;

public class ClockClientConnectionException extends Exception {

    private static final long serialVersionUID = -8941419204321602844L;

    public ClockClientConnectionException() {
        super();
    }

    public ClockClientConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClockClientConnectionException(String message) {
        super(message);
    }

    public ClockClientConnectionException(Throwable cause) {
        super(cause);
    }
}
