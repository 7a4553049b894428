package de.calvito.inews.ftp;

/**
 * Checked exception for a server that cannot serve connections. It carries the server state,
 * one of the state constants of {@link ServerConnector}.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 4969425006617963117L;

	private int serverState;

	public ServerException(String message, int serverState) {
		super(message);
		this.serverState = serverState;
	}

	public int getServerState() {
		return serverState;
	}
}
