package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that provides mirroring over a set of FTPServers. This
 * class pools no connections itself.
 */
public class FTPMirror extends ServerConnector
{
	private String name;
	private Map connectionsByServer;
	
	/**
	 * Max number of connections to this server. -1 if no limit
	 */
	int maxConnections = -1;	
	
	/**
	 * Creates a new FTPMirror over the given servers.
	 * 
	 * @param servers
	 */
	public FTPMirror(String name, List servers)
	{
		super();
		this.name = name;
		// Every element must be an FtpConnectionProvider. Each provider starts with an empty list
		// of connections handed out through this mirror.
		this.connectionsByServer = new Hashtable(servers.size());
		Iterator it = servers.iterator();
		while( it.hasNext() )
		{
			connectionsByServer.put((FtpConnectionProvider)it.next(), new ArrayList(5));
		}
	}

	/**
	 * Returns the name of the mirror.
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Gets a more or less equaly loaded FTPServer and returns a connection from there.
	 */
	public synchronized FTPConnection getConnection() throws ConnectionCountException, ServerException, IOException
	{
		try
		{
			// The limit counts connections across all providers. Zero rejects every request and a
			// negative value means no limit.
			if( maxConnections >= 0 && countConnections() >= maxConnections ) throw new ConnectionCountException(FtpMessages.getMessage("FTPMirror.maxConCount")+name);
			
			FTPConnection con = null;
			// Here we hold the servers which have been checked and failed.
			List checkedProviders = new ArrayList();
			// With no providers the loop never runs, and null is returned with state ONLINE.
			int maxCount = connectionsByServer.size();
			Exception lastError = null;
	
			// Try each server only once
			// Exceptions which are less important than lastError.
			List secondaryExceptionMessages = new ArrayList();
			// A failed provider is added to checkedProviders, which pickLeastLoaded skips. Each
			// provider is therefore tried at most once, and the loop stops at the first
			// connection.
			while (maxCount-- > 0 && con == null)
			{				
				FtpConnectionProvider p = pickLeastLoaded(connectionsByServer, checkedProviders);
				try
				{
					con = p.getConnection();
					// The connection is recorded under its provider so closeConnection can route
					// it back there.
					if( con != null )
					{
						((List)connectionsByServer.get(p)).add(con);
					}
				}
				catch (Exception e)
				{					
					// This can only be an exception returned from any server in th mirror.
					// We take the most important exception and append the other messages
					if(	lastError != null && 
						errorPriority(e) <= errorPriority(lastError))
					{
						secondaryExceptionMessages.add(e);
					}
					else
					{
						if(lastError!=null)
						{
							secondaryExceptionMessages.add(lastError);
						}
						lastError = e;
					}
										
					checkedProviders.add(p);
				}
			}
	
			if (con == null)
			{
				// No server in the mirror returned a connection.
				String secondaryMessage = joinMessages(secondaryExceptionMessages);
				// The combined message reads as "primary (second<separator>third)".
				if(secondaryMessage != null )
					secondaryMessage = lastError.getMessage()+" ("+secondaryMessage+")"; 
				
				// An exhausted connection count means the servers answered, so the mirror itself
				// stays ONLINE.
				if (lastError instanceof ConnectionCountException )
				{
					setServerState(ONLINE);
					if(secondaryMessage != null)
						throw new ConnectionCountException(secondaryMessage);
					else
						throw (ConnectionCountException)lastError;
				}
				
				if (lastError instanceof ServerException)
				{
					ServerException se = (ServerException)lastError;
					switch (se.getServerState())
					{
						case ServerConnector.DOWN :
							setServerState(DOWN); 
							if(secondaryMessage != null)
								throw new ServerException(secondaryMessage, se.getServerState());
							else
								throw (ServerException)lastError;
	
						case ServerConnector.OFFLINE :
							setServerState(OFFLINE);
							if(secondaryMessage != null)
								throw new ServerException(secondaryMessage, se.getServerState());
							else
								throw (ServerException)lastError;
	
						case ServerConnector.NO_DEVICE :
							setServerState(NO_DEVICE);
							if(secondaryMessage != null)
								throw new ServerException(secondaryMessage, se.getServerState());
							else
								throw (ServerException)lastError;
					}
				}
	
				// Plain I/O failures also leave the mirror ONLINE.
				if (lastError instanceof IOException )
				{
					setServerState(ONLINE);
					throw (IOException)lastError;
				}
			}
			
			setServerState(ONLINE);
			
			return con;
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * The strictly smaller comparison makes the first provider in map order win ties. Null is
	 * returned when all providers are skipped.
	 */
	private FtpConnectionProvider pickLeastLoaded(Map m, List skipProviders)
	{
		FtpConnectionProvider toReturn = null;
		int minCount = Integer.MAX_VALUE;
		Iterator servers = m.keySet().iterator();
		FtpConnectionProvider s;
		while (servers.hasNext())
		{
			s = (FtpConnectionProvider)servers.next();
			if (!skipProviders.contains(s))
			{
				if (((List)m.get(s)).size() < minCount)
				{
					toReturn = s;
					minCount = ((List)m.get(s)).size();
				}
			}
		}
		return toReturn;
	}
	
	private int countConnections()
	{
		int count = 0;
		Iterator it = connectionsByServer.keySet().iterator();
		while( it.hasNext() )
		{
			count += ((List)connectionsByServer.get(it.next())).size();
		}
		return count;
	}

	/**
	 * Return the priority of the exception. <code>getConnection()</code> always returns the exception with the highest
	 * priority, assuming it is the most important.
	 */
	private int errorPriority(Exception e)
	{
		// The order is DOWN 5, OFFLINE 4, NO_DEVICE 3, count 2, I/O 1 and everything else 0,
		// including unlisted server states.
		if(e instanceof IOException)
			return 1;
		if(e instanceof ConnectionCountException)
			return 2;
		if(e instanceof ServerException)
		{
			switch(((ServerException)e).getServerState())
			{
				case ServerConnector.OFFLINE:
					return 4;
				case ServerConnector.NO_DEVICE:
					return 3;
				case ServerConnector.DOWN:
					return 5;
			}
		}
		return 0;
	}

	/**
	 * Closes a connection to the server. The connection must have been made via
	 * this.getConnection(). It is delegated to the server in the mirror that
	 * created the connection. Synchronized like getConnection, as both change the same lists.
	 */
	public synchronized void closeConnection(FTPConnection connection)
		throws IOException
	{
		try
		{
			if( connection == null ) return;
	
			Iterator servers = connectionsByServer.keySet().iterator();
			FtpConnectionProvider server;
			while (servers.hasNext())
			{
				server = (FtpConnectionProvider)servers.next();
				// The mirror's entry is removed before the provider closes the connection, so a
				// failing close still frees the mirror slot.
				if (((List)connectionsByServer.get(server)).contains(connection))
				{
					((List)connectionsByServer.get(server)).remove(connection);
					server.closeConnection(connection);
					return;
				}
			}
	
			throw new IOException(FtpMessages.getMessage("FTPMirror.notOnThisServer") +this.getClass().getName()+".");
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Returns null for an empty list, which tells the caller there is nothing to append.
	 */
	private String joinMessages(List msgs)
	{
		StringBuilder sb = null;
		Iterator it = msgs.iterator();
		while (it.hasNext())
		{
			if (sb == null)
				sb = new StringBuilder();
			else
				sb.append(FtpMessages.getMessage("FTPMirror.und"));
			sb.append(((Exception)it.next()).getMessage());
		}
		return (sb != null) ? sb.toString() : null;
	}

	/**
	 * A zero max count means, that the server is not used at all.
	 * @param count int
	 */
	public void setMaxConnections(int count)
	{
		this.maxConnections = count;
	}
	
	/**
	 * Returns the maximum number of connections 
	 * @return int "-1" means an unlimited number of connections
	 */
	public int getMaxConnections()
	{
		return this.maxConnections;
	}
}
