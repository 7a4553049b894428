/*
 * A checked exception that carries an optional message and cause, built through the four usual
 * Exception constructors.
 */
package de.calvito.inews.queue;

public class MailboxActivationException extends Exception {

	private static final long serialVersionUID = -2870969643477710970L;

	public MailboxActivationException() {
		super();
	}

	public MailboxActivationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MailboxActivationException(String message) {
		super(message);
	}

	public MailboxActivationException(Throwable cause) {
		super(cause);
	}

}
