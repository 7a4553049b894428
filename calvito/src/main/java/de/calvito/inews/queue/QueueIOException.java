package de.calvito.inews.queue;

/**
 * Checked exception for a queue or directory that cannot be read from the server.
 */
public class QueueIOException extends Exception {

	private static final long serialVersionUID = -4562296361981652233L;

	public QueueIOException(String message) {
		super(message);
	}

	public QueueIOException(String message, Throwable cause) {
		super(message, cause);
	}

	public QueueIOException(Throwable cause) {
		super(cause);
	}
}
