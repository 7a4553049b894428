package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.net.DefaultSocketFactory;

/**
 * SocketFactory that creates sockets with a certain connect timeout
 */
public class TimeoutSocketFactory 
	extends DefaultSocketFactory 
{

	/**
	 * The timeout for connecting the socket. 0 means no timeout.
	 */
	int timeout = 0;

	/**
	 * Constructor for TimeoutSocketFactory.
	 */
	public TimeoutSocketFactory()
	{
		super();
	}

	/**
	 * Creates a socket connected to the given host and port.
	 */
	public Socket createSocket(String host, int port)
		throws UnknownHostException, IOException
	{
		try
		{
			// A non-zero timeout connects an unconnected socket with that limit in milliseconds,
			// so a silent host fails with SocketTimeoutException. The timeout covers only
			// connecting, not reads. Zero uses the blocking constructor and the system's own wait.
			if( timeout != 0 )
			{
				Socket sock =new Socket();
				sock.connect(new InetSocketAddress(host, port), timeout);
				return sock;
			}
			else
				return new Socket(host,port);
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}
	
	/**
	 * Creates a socket connected to the given address and port.
	 */
	public Socket createSocket(InetAddress address, int port)
		throws IOException
	{
		try
		{
			if( timeout != 0 )
			{
				Socket sock =new Socket();
				sock.connect(new InetSocketAddress(address, port), timeout);
				return sock;
			}
			else
			{
				return new Socket(address,port);
			}
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Gets the timeout
	 * @return int
	 */
	public int getTimeout()
	{
		return this.timeout;
	}

	/**
	 * Sets the timeout
	 * @param timeout The timeout to set
	 */
	public void setTimeout(int timeout)
	{
		// Negative values are stored as 0, meaning no timeout.
		this.timeout = (timeout > 0)?timeout:0;
	}

}
