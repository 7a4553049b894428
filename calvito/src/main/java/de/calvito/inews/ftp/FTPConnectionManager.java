package de.calvito.inews.ftp;

import de.calvito.inews.InewsLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FTPConnectionManager manages FTPConnections to a server or mirror. Idle
 * connections are reused.
 * <br>
 * {@link #closeConnection(FTPConnection)} should be used by client only if
 * the connection is definitely not used anymore.
 */
public class FTPConnectionManager extends
		ServerConnector implements Observer
{
	private ServerConnector connectionSource;

	/**
	 * Map of known FTPConnections (idle and active) and last usage times
	 * (-1 active/not to close, -2 scheduled for removal, else the timeMillis
	 * in use).
	 */
	private Map lastUsed; //Map<FTPConnection, long>

	private int maxIdleConnections = 2;

	private long idleTimeoutMillis = 180000L;

	// Timer task used to cleanup expired connections.
	TimerTask cleanupTask = null;
	
	// Timer used to schedule cleanupTask.
	Timer cleanupTimer = null;
	
	/** Logger for this class */
	private Logger logger = Logger.getLogger( this.getClass().getCanonicalName().toString());

	
	/**
	 * Constructor for FTPConnectionManager.
	 */
	public FTPConnectionManager(ServerConnector connectionSource)
	{
		super();
		this.connectionSource = connectionSource;
		this.lastUsed = new Hashtable(); //Map<FTPConnection, long>
		// The manager observes its source so that state changes there reach the manager's own
		// observers.
		this.connectionSource.addObserver(this);
	}

	/**
	 * Closes a connection to the server managed by this
	 * FTPConnectionManager. The connection must have been made via
	 * this.getConnection(). Idle connections are kept for reuse as long as
	 * the idle limits allow it.
	 */
	public void closeConnection(FTPConnection connection)
			throws java.io.IOException
	{
		try{
			if (!this.lastUsed.containsKey(connection))
			{
				throw new java.io.IOException( FtpMessages.getMessage("FTPConnectionManager.notEstablishedOnThis")+this.getClass().getName()+".");
			}
			// The connection is closed instead of kept when it is dirty, when the idle pool is
			// full, or when pooling is off. With the default of 2, a third idle connection is
			// closed.
			if ((connection.isDirty()) || (countIdle() >= this.maxIdleConnections)
					|| (this.maxIdleConnections < 1) || (this.idleTimeoutMillis < 1L))
			{
				removeConnection(connection);
			}
			else
			{
				releaseConnection(connection);
			}
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public FTPConnection getConnection()
			throws ConnectionCountException, ServerException, IOException
	{
		try{
			FTPConnection c = findIdleConnection();

			if (c == null) {
				// does not find another reusable connection,
				// have to open a new one
				c = connectionSource.getConnection();
				// New connections enter the map as active (-1).
				this.lastUsed.put(c, new Long(-1));
			}

			return c;
		}
		catch (Exception e)
		{
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	private FTPConnection findIdleConnection()
	{
		boolean noConnection = false;
		FTPConnection c = null;
		// The search repeats because a claimed idle connection may have been dropped by the
		// server. Dead ones are removed until a live one is found or none is left.
		while ((c == null) && (!noConnection))
		{
			synchronized (this.lastUsed)
			{
				for (Iterator it = this.lastUsed.keySet().iterator(); it
						.hasNext();)
				{
					c = (FTPConnection) it.next();
					// Idle means a value of 0 or more. The entry is claimed as -1 inside the lock,
					// so two callers never get the same connection.
					if (((Long) this.lastUsed.get(c)).longValue() >= 0)
					{
						this.lastUsed.put(c, new Long(-1));
						break;
					}
					c = null;
				}
			}

			if (c == null) {
				noConnection = true;
			}
			else {
				// Drop connections that are no longer connected
				if (!c.isConnected())
				{
					try {
						removeConnection(c);
					}
					catch(java.io.IOException e){
						logger.log( Level.WARNING, FtpMessages.getMessage("FTPConnectionManager.exceptionClosing"), e);
					}
					c=null;
				}
			}
		}
		return c;
	}

	private void removeConnection(FTPConnection x) throws java.io.IOException
	{
		synchronized (x)
		{
			this.lastUsed.remove(x);
		}
		try{
			this.connectionSource.closeConnection(x);
		}catch( java.io.IOException e ){
			throw e;
		}
	}

	private void releaseConnection(FTPConnection x)
	{
		// The timestamp marks when idling started. The cleanup task is started lazily on the first
		// release.
		this.lastUsed.put(x, new Long(System.currentTimeMillis()));
		scheduleCleanup();
	}

	private void closeExpired(long timeoutMillis)
	{
		FTPConnection x;
		long t;
		List x2Close = new ArrayList();
		synchronized (this.lastUsed)
		{
			for (Iterator it=lastUsed.keySet().iterator(); it.hasNext(); ) {
				x = (FTPConnection) it.next();
				t = ((Long) this.lastUsed.get(x)).longValue();
				// t > 0 skips active (-1) and doomed (-2) entries. Marking -2 inside the lock
				// keeps findIdleConnection from handing them out while they are closed outside it.
				if ((t > 0) && (System.currentTimeMillis() - t > timeoutMillis))
				{
					this.lastUsed.put(x, new Long(-2));
					x2Close.add(x);
				}
			}
		}
		for( Iterator it=x2Close.iterator(); it.hasNext(); ){
			try {
				removeConnection( (FTPConnection)it.next() );
			}catch(java.io.IOException e){
				// ignore
			}
		}
	}
	
	private synchronized void scheduleCleanup()
	{
		if( cleanupTask == null && idleTimeoutMillis > 0) {
			cleanupTask = new TimerTask(){
				/**
				 * @see java.util.TimerTask#run()
				 */
				public void run()
				{
					closeExpired(getIdleTimeout());
				}
			};
			// The first check runs after one timeout, then every half timeout. With 180000 ms, an
			// idle connection is closed 180 to 270 s after release.
			getCleanupTimer().scheduleAtFixedRate(cleanupTask, getIdleTimeout(), getIdleTimeout()/2);
		}
	}

	private synchronized void rescheduleCleanup()
	{
		if( cleanupTask != null ){
			cleanupTask.cancel();
			cleanupTask = null;
			// purge drops the cancelled task from the timer queue before a task with the new
			// timeout is scheduled.
			getCleanupTimer().purge();
		}
		scheduleCleanup();
	}
	
	public long getIdleTimeout()
	{
		return idleTimeoutMillis;
	}
	
	private Timer getCleanupTimer()
	{
		if( cleanupTimer == null )
		{
			// A daemon thread, so the timer does not keep the program alive.
			cleanupTimer = new Timer(this.getClass().getName(), true);
		}
		return cleanupTimer;
	}
	
	private int countIdle()
	{
		int i = 0;
		synchronized (lastUsed)
		{
			for (Iterator it = lastUsed.keySet().iterator(); it.hasNext();)
			{
				FTPConnection c = (FTPConnection) it.next();
				if (((Long) lastUsed.get(c)).longValue() >= 0)
					i++;
			}
			return i;
		}
	}

	public void setIdleTimeout(long millis)
	{
		if (this.idleTimeoutMillis != millis)
		{
			this.idleTimeoutMillis = millis;
			// Without a running task, the next release schedules one with the new value.
			if (cleanupTask != null) {
				rescheduleCleanup();
			}
		}
	}

	public int getMaxIdleConnections()
	{
		return maxIdleConnections;
	}

	public void setMaxIdleConnections(int maxIdle)
	{
		if (maxIdle < 0)
			maxIdle = 0;
		if (this.maxIdleConnections != maxIdle)
		{
			if (this.maxIdleConnections > maxIdle)
			{
				// Idle connections beyond the new maximum are closed.
				FTPConnection c;
				while ((countIdle() > maxIdle) && ((c = findIdleConnection()) != null))
				{
					try {
						removeConnection(c);
					}
					catch(java.io.IOException e){
						logger.log( Level.WARNING, FtpMessages.getMessage("FTPConnectionManager.exceptionClosing"), e);
					}
				}
			}
			this.maxIdleConnections = maxIdle;
		}
	}

	/**
	 * Returns the serverstate of the connection source.
	 * @see ServerConnector#getServerState()
	 */
	public int getServerState()
	{
		// The state is always taken from the source and never from this manager's own field.
		return connectionSource.getServerState();
	}

	/**
	 * Semantics of Observer: this class observes the source of the connections, i.e. the FTPServer it gets the connections from ({@link #connectionSource}).
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg)
	{
		if( o.equals(connectionSource) )
		{
			setServerState( connectionSource.getServerState() ); // notifies my own observers
		}
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		// Cancelling the timer ends its background thread.
		if( this.cleanupTask != null )
		{
			cleanupTask.cancel();
			cleanupTask = null;
			if( cleanupTimer != null ){
				cleanupTimer.purge();
				cleanupTimer.cancel();
				cleanupTimer = null;
			}
		}
		super.finalize();
	}

}
