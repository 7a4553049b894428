package de.calvito.inews.ftp;

/**
 * Checked exception for a connection request beyond the number of connections allowed.
 */
public class ConnectionCountException extends Exception {

	private static final long serialVersionUID = -1795335129467071405L;

	public ConnectionCountException(String message) {
		super(message);
	}
}
