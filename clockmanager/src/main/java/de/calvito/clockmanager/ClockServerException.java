/*
 * Checked exception whose four constructors pass their message and cause unchanged to Exception,
 * so callers must catch or declare it.
 */
package de.calvito.clockmanager;

public class ClockServerException extends Exception {

	private static final long serialVersionUID = -2869227791355410243L;

	public ClockServerException() {
		super();
	}

	public ClockServerException(String arg0) {
		super(arg0);
	}

	public ClockServerException(Throwable arg0) {
		super(arg0);
	}

	public ClockServerException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
