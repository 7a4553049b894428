package de.calvito.inews.queue;

import de.calvito.inews.ftp.ConnectionCountException;
import de.calvito.inews.ftp.FTPConnection;
import de.calvito.inews.ftp.ServerException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

/**
 * Represents a virtual directory entry with extended functionality.
 * 
 * 
 */
public abstract class AbstractQueueEntry implements ProtocolCommandListener {

	/**
	 * Subclasses decide how existence is checked; a failed server query surfaces as
	 * QueueIOException.
	 */
	abstract boolean exists() throws QueueIOException ;
	
	/**
	 * Queue paths are dot-separated, e.g. "A.B.C" has the upper directory "A.B".
	 */
	public static final String pathSeparator = ".";
	String pathName;
	String serverName;
	de.calvito.inews.ftp.FtpConnectionProvider ftpServer;
	/**
	 * Holds the reply to the most recent command. Callers clear it before a command and treat a
	 * code above 400 afterwards as failure; it stays null if no reply arrives.
	 */
	org.apache.commons.net.ProtocolCommandEvent lastReply = null;
	
	public static final String ROOT_DIR="";
	private Logger logger = Logger.getLogger(getClass().getCanonicalName().toString());	
	
	public AbstractQueueEntry(String serverName, String path, de.calvito.inews.ftp.FtpConnectionProvider ftpServer) { 
		this.serverName = serverName;
		this.pathName= path;
		this.ftpServer = ftpServer;
	}
	
	/**
	 * Not used.
	 */
	public void protocolCommandSent(ProtocolCommandEvent event) {
		//do nothing
	}
	
	/**
	 * Stores the last reply, used for checking if the last command was successful or not.
	 */
	public void protocolReplyReceived(ProtocolCommandEvent event) {
		lastReply = event;
	}
	
	/**
	 * Connect to the ftp server and change the working directory to the object's path.
	 */
	FTPConnection connect() throws IOException, ConnectionCountException, ServerException {
		// A missing provider fails here with a readable message instead of a null dereference
		// further down.
		if (ftpServer == null) {
			throw new IOException(MessageBundle.getMessage("DirectoryElement.ftpServerException"));
		}
		
		//tries to get a connection, unless the timeout expires
		class ConnectionThread extends Thread {
			/**
			 * Only ConnectionCountException is retried, every 10 seconds until more than a minute
			 * has passed; server and I/O errors end the loop at once.
			 */
			long timeoutMillis = 1000 * 60;			//wait for one minute, then give up
			long retryIntervalMillis = 10 * 1000;	//10 seconds
			private FTPConnection c;
			
			public void run() {
				long startTime = System.currentTimeMillis();

				while (true) {				
					try {
						c = ftpServer.getConnection();
						break;
					} catch (ConnectionCountException e) {
						if (System.currentTimeMillis() - startTime > timeoutMillis) {
							break;
						}
						
						// wait() needs the monitor; nothing notifies this thread, so it acts as a
						// timed pause.
						synchronized(this) {
							try {
								this.wait(retryIntervalMillis);;
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					} catch (ServerException e) {
						break;
					} catch (IOException e) {
						break;
					}
				}
			}

			public FTPConnection getConnection() {
				return c;
			}
		}
		ConnectionThread t = new ConnectionThread();
		
		t.start();

		try {
			// The caller blocks until the retry loop ends, up to about a minute.
			t.join();
		} catch (InterruptedException e) {
			logger.log(Level.WARNING, MessageBundle.getMessage("DirectoryElement.connectThreadInterrupted"), e);
		}
		
		FTPConnection c = t.getConnection();
		
		if (c == null) {
			//try one last time, letting any exception propagate
			c = ftpServer.getConnection();
		}
		
		c.addProtocolCommandListener(this);
		// Cleared after registering the listener so that only replies to the directory commands
		// below are checked.
		lastReply = null;
		
		//change the working directory 
		try {
			if (pathName.length() > 0) {
				c.changeWorkingDirectory(pathName);

				// The connection is marked dirty and released before throwing, so a failed
				// directory change does not leave it in use.
				if (lastReply != null && lastReply.getReplyCode() > 400) {
					c.markDirty(true);
					String msg = MessageBundle.getMessage("DirectoryElement.changingDirException") + "[" + serverName + "]" + pathName + ": " + lastReply.getReplyCode() + " - " + lastReply.getMessage();
					try {
						disconnect(c);
					} catch (IOException e) {
						//log this exception now, the one below is thrown anyway
						logger.log(Level.WARNING, msg, e);						
					}
					throw new IOException(msg);
				} 
			} else {
				// A zero-length path means the root: step up with ".." until the server reports
				// ROOT_DIR.
				String currentDir = c.printWorkingDirectory();
				//go back to the root directory level
				while (!currentDir.equals(AbstractQueueEntry.ROOT_DIR)) {
					c.changeWorkingDirectory("..");
	
					if (lastReply != null && lastReply.getReplyCode() > 400) {
						c.markDirty(true);
						String msg = MessageBundle.getMessage("DirectoryElement.changingDirException") + "[" + serverName + "]" + pathName + ": " + lastReply.getReplyCode() + " - " + lastReply.getMessage();
						try {
							disconnect(c);
						} catch (IOException e) {
							//log this exception now, the one below is thrown anyway
							logger.log(Level.WARNING, msg, e);						
						}
						throw new IOException(msg);
					}
					currentDir = c.printWorkingDirectory();
				}
			}
		} catch (IOException e) {
			// A connection not yet given back above is marked dirty and given back before the
			// exception goes on.
			if (!c.isDirty()) {
				c.markDirty(true);
				try {
					disconnect(c);
				} catch (IOException e1) {
					logger.log(Level.WARNING, e.getMessage(), e1);
				}
			}
			throw e;
		}
		
		return c;
	}
	
	/**
	 * Disconnect from the ftp server.
	 * @throws IOException.
	 */
	void disconnect(FTPConnection c) throws IOException {
		// Cleared first so the check below sees only the reply to closing.
		lastReply = null;
		
		try {
			this.ftpServer.closeConnection(c);
		} catch (IOException e) {
			//this will be handled by the caller, and the connection no longer reports to this entry
			c.removeProtocolCommandListener(this);
			throw e;
		}
		
		c.removeProtocolCommandListener(this);
		
		// The connection is already closed here; a failing reply is reported as an IOException
		// afterwards.
		if (lastReply != null && lastReply.getReplyCode() > 400) {
			String msg = MessageBundle.getMessage("DirectoryElement.disconException") + 
						serverName + ": " + lastReply.getReplyCode() + " - " + lastReply.getMessage();
			throw new IOException(msg);
		}
	}
	
	/**
	 * A helper method to get the upper directory of the passed parameter. It does no error
	 * checking.
	 * @param dir
	 * @return The upper directory of the parameter.
	 */
	public static String getUpperDirectory(String dir) {
		// Example: "A.B.C" gives "A.B"; "A" has no separator and gives the root path.
		int lastPathSeparator = dir.lastIndexOf(AbstractQueueEntry.pathSeparator);
		if (lastPathSeparator != -1) {
			return dir.substring(0, lastPathSeparator);
		} else {
			return "";
		}
	}

	public String getPathName() {
		return pathName;
	}
}
