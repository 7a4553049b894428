package de.calvito.inews.queue;

/**
 * Checked exception for a story whose text cannot be converted.
 */
public class StoryIOException extends Exception {

	private static final long serialVersionUID = 2417135718385617203L;

	public StoryIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
