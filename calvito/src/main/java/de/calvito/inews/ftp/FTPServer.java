package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that connects to a server via FTP.
 */
public class FTPServer extends ServerConnector
{
	// Max number of connections to this server
	int maxConnections = -1;

	// The default user/pw for connecting to this server.
	String defaultUser;
	String defaultPassword;

	// Flag if this default user/pw should be used for all connections or for all connections without a User/Pw.
	int useDefaultUser;

	/**
	 * Use default user/password for all connections, ignoring connection-specific user/password.
	 */
	public static final int ALWAYS = 0;
	
	/**
	 * Use only connection-specific user/password for all connections.
	 */
	public static final int NEVER = 1;
	
	/**
	 * Use default user/password for connections without user/password. Connections with user/password are allowed.
	 */
	public static final int AUTO = 2;

	// The server hostname.
	String host = null;

	// connection timeout: how long before SocketTimeoutException is thrown
	int connectionTimeout = 0;

	private List connections;
	private AtomicInteger connectionCount;

	// The timer used to schedule the keep-alive-task
	private Timer timer;

	// Task to probe if the server has become online again
	private TimerTask keepAliveTask;

	/**
	 * Time between two checks whether the server is reachable again
	 */
	long keepAlivePeriod = 5000L;

	/**
	 * Creates a server server entry.
	 */
	public FTPServer(String host, String user, String password, int useDefault, int maxCon)
	{
		// A negative maxCon means no connection limit. useDefault must be one of ALWAYS, NEVER or
		// AUTO.
		this.maxConnections = maxCon;
		this.defaultUser = user;
		this.defaultPassword = password;
		this.useDefaultUser = useDefault;
		this.host = host;
		// Callers and the keep-alive probe open and close connections on their own threads.
		this.connections = Collections.synchronizedList(new ArrayList());
		this.connectionCount = new AtomicInteger(0);
	}
	
	/**
	 * Creates an empty FTPServer for parameterization.
	 */
	public FTPServer()
	{
		// A parameterless instance allows one connection at a time and uses ALWAYS, so host and
		// default credentials must be set before the first connection.
		this(null, null, null, ALWAYS, 1);
	}

	/**
	 * Get the default user.
	 */
	private String getDefaultUser()
	{
		return this.defaultUser;
	}
	
	/**
	 * Get the default password.
	 */
	private String getDefaultPassword()
	{
		return this.defaultPassword;
	}

	/**
	 * Returns a flag to use default username and password
	 * @return int (one of ALWAYS, NEVER and AUTO)
	 */
	public int getUseDefaultUser()
	{
		return this.useDefaultUser;
	}

	/**
	 * Returns the number of possible connections to this server
	 * @return int "-1" if there is no limit.
	 */
	public int getMaxConnections()
	{
		return maxConnections;
	}

	/**
	 * Returns the number of currently open connections to this server.
	 */
	public int getConnectionCount()
	{
		return connectionCount.get();
	}

	/**
	 * Set the flag to use default username and password (one of ALWAYS, NEVER and AUTO)
	 */
	public void setUseDefaultUser(int defaultUser)
	{
		this.useDefaultUser = defaultUser;
	}
	
	/**
	 * Opens a connection to this server.
	 * @return FTPConnection
	 */
	protected FTPConnection openConnection(String user, String password) throws ConnectionCountException, ServerException, IOException
	{
		// The slot is reserved with one atomic increment before connecting, so concurrent callers
		// cannot both pass the limit. A reservation over the limit is undone before throwing: with
		// max 2 and count 2, a third call goes to 3, back to 2, and throws. With a negative limit
		// only the check is skipped, so the count still matches the decrements on close.
		if (connectionCount.incrementAndGet() > this.getMaxConnections() && this.getMaxConnections() >= 0)
		{
			connectionCount.decrementAndGet();
			throw new ConnectionCountException(FtpMessages.getMessage("FTPServer.maxConCountReached") + this.getHost());
		}

		// Under AUTO the defaults replace the caller's credentials only when both are empty. Both
		// must then be non-null.
		if ((this.getUseDefaultUser() == ALWAYS) || ((this.getUseDefaultUser() == AUTO) && (user.length() == 0) && (password.length() == 0)))
		{
			password = this.getDefaultPassword();
			user = this.getDefaultUser();
		}

		FTPConnection connection = createConnection(user, password);

		try {
			connection.connectAndLogin();
		} catch(IOException e) {
			// Reply code and text are captured before disconnecting, so the reply of the failed
			// exchange is what gets classified below.
			int replyCode = connection.getReplyCode();
			String replyString = connection.getReplyString();
			try { connection.disconnect(); } catch(IOException ioe) {}
			connectionCount.decrementAndGet();
			// 421 is the FTP "service not available" reply. Its text decides between OFFLINE and
			// NO_DEVICE. Other 421 texts fall through to the checks below.
			if( replyCode == 421 )
			{
				if( replyString.toUpperCase().contains("OFFLINE"))
				{
					setServerState(OFFLINE);
					throw new ServerException( FtpMessages.getMessage("FTPServer.serverOffline") + host, OFFLINE);
				} else if( replyString.toUpperCase().contains("NO DEVICE AVAILABLE")) {
					setServerState(NO_DEVICE);
					throw new ServerException( FtpMessages.getMessage("FTPServer.noServerDevice") + host, NO_DEVICE);
				}
			}
			// No reply text at all means the server never answered. DOWN also starts the
			// keep-alive probing in setServerState.
			if( replyString == null || replyString.length() == 0 )
			{
				setServerState(DOWN);
				throw new ServerException(FtpMessages.getMessage("FTPServer.serverDown") + host, DOWN);
			}
			// Any other login failure is rethrown unchanged and leaves the server state as it was.
			throw e;
		}

		// A connection is tracked only after a successful login. ONLINE also cancels a running
		// keep-alive probe.
		connections.add(connection);
		setServerState(ONLINE);

		return connection;
	}

	/**
	 * Each connection gets its own socket factory with the timeout current at creation. Later
	 * timeout changes affect only new connections.
	 */
	private FTPConnection createConnection(String user, String password)
	{
		FTPConnection connection = new FTPConnection(this.host,user,password);
		TimeoutSocketFactory sockFactory = new TimeoutSocketFactory();
		sockFactory.setTimeout(connectionTimeout);
		connection.setSocketFactory(sockFactory);
		return connection;
	}

	/**
	 * Gets host.
	 * @return String
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Sets host.
	 * @param host The host to set
	 */
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Sets the defaultPassword.
	 * @param defaultPassword The defaultPassword to set
	 */
	public void setDefaultPassword(String defaultPassword)
	{
		this.defaultPassword = defaultPassword;
	}

	/**
	 * Sets the defaultUser.
	 * @param defaultUser The defaultUser to set
	 */
	public void setDefaultUser(String defaultUser)
	{
		this.defaultUser = defaultUser;
	}

	/**
	 * Sets the maxConnections.
	 * @param maxConnections The maxConnections to set
	 */
	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}
	

	/**
	 * Closes a connection to the server. The connection must have been made via
	 * this.getConnection().
	 */
	public void closeConnection(FTPConnection connection)
		throws IOException
	{
		try
		{
			// Only connections opened by this server are accepted. An unknown one is rejected
			// before the count is touched.
			if (!connections.contains(connection))
			{
				throw new IOException(FtpMessages.getMessage("FTPServer.notEstablishedOnThisServer"));
			}
	
			try
			{
				connection.disconnect();
			} catch(IOException e) {
				// Something was wrong wihth the connection.
				throw e;
			} finally {
				// Runs even when disconnect fails, so the list entry and the counted slot are
				// always released.
				connections.remove(connection);
				connectionCount.decrementAndGet();			
			}
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
	
	/**
	 * Opens a new connection to the server. Connections are not pooled in any way.
	 * @see #closeConnection(FTPConnection)
	 */
	public FTPConnection getConnection()
			throws ConnectionCountException, ServerException, IOException
	{
		try
		{
			// While DOWN, callers fail at once without a network attempt. The probe task calls
			// openConnection directly, so it is not blocked by this check.
			if( getServerState() == DOWN )
			{
				throw new ServerException(FtpMessages.getMessage("FTPServer.serverDown") + host, DOWN);
			}
			return this.openConnection(defaultUser, defaultPassword);
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Gets the timeout for socket connections
	 * @return int
	 */
	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}
	
	/**
	 * Sets the timeout for socket connections
	 * @param connectionTimeout The connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		// Negative values are stored as 0, meaning no connect timeout.
		this.connectionTimeout = (connectionTimeout > 0)?connectionTimeout:0;
	}
	
	@Override
	protected void setServerState(int state)
	{
		// Only real transitions act. Leaving DOWN cancels the probe, and entering DOWN from
		// another state starts exactly one new probe.
		if( super.getServerState() != state )
		{
			int oldState = getServerState();
			if( state != ServerConnector.DOWN && keepAliveTask != null)
			{
				keepAliveTask.cancel();
			}
			super.setServerState(state);
			if( state == DOWN && oldState != ServerConnector.DOWN )
			{
				keepAliveTask = new TimerTask() {
					/**
					 * @see java.util.TimerTask#run()
					 */
					public void run()
					{
						FTPConnection conn = null;
						try {
							// Empty credentials are replaced by the defaults under AUTO or ALWAYS.
							// A successful probe sets ONLINE, which cancels this task, and the
							// probe connection is closed right away.
							conn = openConnection("", "");
						} catch(Exception e) {
						} finally {
							if(conn != null )
							try {
								closeConnection(conn);
							} catch(IOException ioe) {
							}
						}
					}
				};
				// The first probe runs one period after going DOWN, then every period (5000 ms by
				// default). A failed probe sets DOWN again, which is no change, so the task keeps
				// running.
				getTimer().scheduleAtFixedRate(keepAliveTask, keepAlivePeriod, keepAlivePeriod);
			}
		}
	}


	/**
	 * The timer is created on the first DOWN transition and reused for all later probe tasks. Its
	 * thread is a daemon, so it does not keep the program alive.
	 */
	private Timer getTimer()
	{
		if( timer == null )
		{
			timer = new Timer(true);
		}
		return timer;
	}
}
