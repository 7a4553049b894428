/*
 * Carries failures of the client model, such as no factory yielding a server, with an optional
 * message and cause.
 */
package de.calvito.clockmanager.client;

public class ClockClientException extends Exception {
	
	private static final long serialVersionUID = -8941419204321602844L;

	public ClockClientException() {
		super();
	}

	public ClockClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClockClientException(String message) {
		super(message);
	}

	public ClockClientException(Throwable cause) {
		super(cause);
	}

}
