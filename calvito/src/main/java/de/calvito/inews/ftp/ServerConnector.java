package de.calvito.inews.ftp;

/**
 * Base of the connection sources (server, mirror, connection manager). Its state constants are the
 * codes of {@link FtpServerState}.
 */
public abstract class ServerConnector extends FtpServerState {

	public static final int ONLINE = FTP_SERVER_ONLINE;
	public static final int OFFLINE = FTP_SERVER_OFFLINE;
	public static final int DOWN = FTP_SERVER_DOWN;
	public static final int NO_DEVICE = FTP_SERVER_NO_DEVICES;
}
