package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Object representing an established FTP Connection.
 */
public class FTPConnection extends FTPClient
{
	private String host = null;
	private String user = null;
	private String password = null;
	private Thread shutdownHook = null;
	private boolean dirty = false; 

	/**
	 * Creates an FTPConnection that has not yet been connected to its server and has therefore not yet completed the login process.
	 * Use connectAndLogin() to actually create the real connection. 
	 */
	protected FTPConnection(String host, String username, String pw)
	{
		super();
		this.host = host;
		user = username;
		password = pw;
		dirty = false; 
	}
	
	protected void connectAndLogin() throws IOException
	{
		connect(host);
		// The greeting must be a 2xx reply. On failure the reply code and text stay on the
		// connection, where FTPServer reads them.
		if( !FTPReply.isPositiveCompletion(this.getReplyCode()))
		{
			throw new IOException(this.getReplyString());
		}

		boolean loggedIn = this.login(this.user, this.password);
		
		if( !loggedIn )
		{
			// A refused login with a positive reply has no server text worth reporting, so a fixed
			// message with the host is used.
			if( !FTPReply.isPositiveCompletion(this.getReplyCode()))
			{
				throw new IOException(this.getReplyString());
			}
			else
			{
				// Login failed although the reply code is positive.
				throw new IOException(FtpMessages.getMessage("FTPConnection.loginException") + host);
			} 
		}

		// The hook is registered only after a successful login, so failed attempts leave no hook
		// behind.
		registerShutdownHook();
	}
	/**
	 * A call to disconnect overrides the disconnect of the parent class.
	 * 
	 * @see org.apache.commons.net.SocketClient#disconnect()
	 */
	public void disconnect() throws IOException
	{
		try
		{
			closeSocket(true);
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
	
	protected void closeSocket(boolean userCall) throws IOException
	{
		// true marks a close requested by the caller and false one from the shutdown hook. It is
		// logged even when disconnecting throws.
		boolean closed = userCall;
		try
		{
			if (this.isConnected())
			{
				// Removing a hook while the JVM is shutting down throws IllegalStateException, so
				// the hook's own call skips this.
				if (userCall)
					removeShutdownHook();
				super.disconnect();
			}
		}
		finally
		{
			InewsLogging.getInstance().logConnectionShutdown(closed); 
		}
	}

	/**
	 * Represents the server host name this connection was established to.
	 * @return
	 */
	public String getHost()
	{
		return this.host;
	}
	
	/**
	 * The Ftp user this connection was established by.
	 * @return
	 */
	public String getUser()
	{
		return this.user;
	}
	
	/**
	 * The password this connection uses for logging in.
	 * @return
	 */
	protected String getPassword()
	{
		return this.password;
	}

	/**
	 * Marks the connection as dirty. A dirty connection can not be unmarked.
	 */
	public void markDirty(boolean dirty)
	{
		// markDirty(false) is ignored, so once dirty a connection stays dirty.
		if(dirty) this.dirty = dirty; 
	}
	
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * The hook is created once, so registration and removal refer to the same Thread instance,
	 * which the Runtime matches.
	 */
	protected Thread getShutdownHook()
	{
		if (shutdownHook == null)
			shutdownHook = new Thread()
		{
			public void run()
			{
				try
				{
					closeSocket(false);
				}
				catch (IOException e){}
			}
		};
		return shutdownHook;
	}

	protected void registerShutdownHook()
	{
		Runtime.getRuntime().addShutdownHook(getShutdownHook());
	}

	protected void removeShutdownHook()
	{
		if (shutdownHook != null)
			Runtime.getRuntime().removeShutdownHook(getShutdownHook());
	}


}
