/*
 * Checked exception type with the four standard Exception constructors; it adds no state of its
 * own.
 */
package de.calvito.clockmanager;

public class TimingException extends Exception {

    private static final long serialVersionUID = -2869227791355410243L;

    public TimingException() {
        super();
    }

    public TimingException(String message) {
        super(message);
    }

    public TimingException(Throwable cause) {
        super(cause);
    }

    public TimingException(String message, Throwable cause) {
        super(message, cause);
    }

}
