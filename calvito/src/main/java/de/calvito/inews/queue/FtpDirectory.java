package de.calvito.inews.queue;

import de.calvito.inews.InewsLogging;
import de.calvito.inews.ftp.FTPConnection;
import de.calvito.inews.ftp.FtpConnectionProvider;
import de.calvito.inews.ftp.FtpDirectoryEntry;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

/**
 * Represents an entry within an ftp server (for now only directories are supported).
 *
 */
public class FtpDirectory extends AbstractQueueEntry implements IDirectory {

	private Logger logger = Logger.getLogger(getClass().getCanonicalName().toString());
	
	public FtpDirectory (String serverName, String pathName, FtpConnectionProvider ftpServer) {
		super(serverName, pathName, ftpServer);
		
	}

	/**
	 * Lists files in the configured directory.
	 * @return A list of all files contained in this directory.
	 * @throws QueueIOException
	 */
	public FtpDirectoryEntry[] list() throws QueueIOException {
		try {
			FTPConnection c = null;
			try {
				c = connect();
			} catch (Exception e) {
				// The original exception is kept as cause; exists() inspects its message for a 550
				// reply.
				throw new QueueIOException(e.getMessage(), e);
			}
			
			FTPListParseEngine parser = null;
			try {
				//try to get a listing
				parser = c.initiateListParsing("de.calvito.inews.ftp.INewsFTPFileEntryParser", null);
			} catch (IOException e) {
				//close the connection
				try {
					//mark the connection 'dirty'
					c.markDirty(true);
					disconnect(c);
				} catch (IOException e1) {
					logger.log(Level.WARNING, MessageBundle.getMessage("Directory.closeConException"), e1);
				}
				throw new QueueIOException(MessageBundle.getMessage("Directory.creatingParserException"), e);
			}
			
			FTPFile[] files = null;
			try {
				//try to parse the listing
				lastReply = null;
				// lastReply was just cleared, so only replies produced while reading the listing
				// are checked below.
				files = parser.getFiles();
				
				//check if everything was fine
				if (lastReply != null && lastReply.getReplyCode() > 400) {
					c.markDirty(true);
					throw new QueueIOException(MessageBundle.getMessage("Directory.listingException") + serverName + "]" + pathName + ": " + lastReply.getReplyCode() + " - " + lastReply.getMessage());
				}
			} catch (IOException e) {
				c.markDirty(true);
				throw new QueueIOException(MessageBundle.getMessage("Directory.retrListingException") + serverName + ".", e);
			} finally {
				try {
					// Runs on success and failure alike; a close error is only logged so it never
					// hides the listing or the original exception.
					disconnect(c);
				} catch (IOException e) {
					logger.log(Level.WARNING, MessageBundle.getMessage("Directory.closeConException"), e);
				}
			}
			
			//check the type of each entry
			FtpDirectoryEntry[] directoryEntries = new FtpDirectoryEntry[files.length]; 
			for (int i = 0; i < files.length; i++) {
	
				// A single entry of another type fails the whole listing.
				if (files[i] instanceof FtpDirectoryEntry) {
					directoryEntries[i] = (FtpDirectoryEntry) files[i];
				} else { 
					throw new QueueIOException(MessageBundle.getMessage("Directory.notDirectoryException") + serverName + "]" + pathName + ".");
				}
			}
			
			return directoryEntries;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			// Logged here and rethrown unchanged; callers such as containsDirectory log it again.
			throw e;
		}
	}

	/**
	 * Checks if the file exists in this directory and has the correct type (dir)
	 * @param dir The directory name to check
	 * @return True if the directory exists, false otherwise.
	 */
	public boolean containsDirectory(String dir) throws QueueIOException {
		try {
			// Type 0 is checked for directories, 1 for queues; these must match
			// FtpDirectoryEntry.getType().
			return this.hasEntry(0, dir);
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	};
	
	/**
	 * Checks if the file exists in this directory and has the correct type (file)
	 * @param queue The queue name to check
	 * @return True if the queue exists, false otherwise.
	 */
	public boolean containsQueue(String queue) throws QueueIOException {
		try {
			return this.hasEntry(1, queue);
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	};
	
	/**
	 * Accepts a name relative to this directory (".C") or a full path starting with pathName
	 * ("A.B.C" in "A.B" becomes ".C"). Deeper names like ".C.D", a bare ".", or "A.BX" in "A.B"
	 * are rejected without contacting the server. The compared value keeps its leading separator
	 * and is upper-cased, so listing names must be upper case to match. Each call fetches a fresh
	 * listing.
	 */
	private boolean hasEntry(int entryType, String entry) throws QueueIOException {
		//check if entry is in this directory
		if (!entry.startsWith(AbstractQueueEntry.pathSeparator)) {
			if (!entry.startsWith(pathName)) {
				return false;
			} else {
				//cut off the same part of the new directory name as of the current
				entry = entry.substring(pathName.length(), entry.length());
				// Below the root no separator is left in front: "A" becomes ".A".
				if (pathName.equals(ROOT_DIR)) {
					entry = AbstractQueueEntry.pathSeparator + entry;
				}
			}
		}
		
		//separator check (ie. file does not contain more then one directory)
		//the entry must start with the separator and must not contain another one after it
		if (!(entry.length() >= 2 && entry.indexOf(AbstractQueueEntry.pathSeparator, 1) == -1
			&& entry.startsWith(AbstractQueueEntry.pathSeparator))) {
			return false;
		}
		
		//for case insensitivity
		entry = entry.toUpperCase();

		//finally, check if the directory exists
		FtpDirectoryEntry[] entries = list();
		for (FtpDirectoryEntry activeEntry : entries) {
			if (activeEntry.getType() == entryType) {
				if (activeEntry.getName().equals(entry)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean exists() throws QueueIOException {
		try {
			if (pathName.equals(ROOT_DIR)) {
				//the root directory always exists
				return true;
			} else {
				String upperDir = getUpperDirectory(pathName);
				// Existence is decided by listing the parent and looking for this path as a
				// directory.
				IDirectory parentDir = new FtpDirectory(serverName, upperDir, ftpServer);
				
				try {
					// A missing parent typically fails in connect() with a 550 reply; that is
					// recognised only by those digits appearing in the cause's message, and then
					// reported as false.
					return parentDir.containsDirectory(pathName);
				} catch (QueueIOException e) {

					//if the file doesn't exist, the cause of e probably is:
					//file-action failed ... 550 ... not found
					//the problem is, we only get a QueueIOException which makes dealing with 550 
					//responses a bit dirty

					if (e.getCause() != null && e.getCause().getMessage() != null
							&& e.getCause().getMessage().contains(Integer.toString(550)))
						return false;
					else throw e;
				}
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}	
}
