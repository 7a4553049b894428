package de.calvito.inews;

/**
 * Checked exception for a request that the iNEWS system cannot serve in its current state.
 */
public class INewsStateException extends Exception {

	private static final long serialVersionUID = 6047208364871950934L;

	/**
	 * The system state at the time of the request.
	 */
	private int state;

	public INewsStateException(String message, int state) {
		super(message);
		this.state = state;
	}
}
