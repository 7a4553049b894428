/*
 * Checked exception thrown when a story's NSML lacks a requested field; its four constructors only
 * pass an optional message and cause on to Exception.
 */
package de.calvito.clockmanager.inews;

public class FieldNotFoundException extends Exception {

	private static final long serialVersionUID = -8762948134356210386L;

	public FieldNotFoundException() {
		super();
	}

	/**
	 * @param message
	 * @param cause
	 */
	public FieldNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public FieldNotFoundException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public FieldNotFoundException(Throwable cause) {
		super(cause);
	}

}
