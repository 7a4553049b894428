/*
 * Reads a remote queue over FTP connections from the provider given at construction. getStoryFiles
 * lists the queue with the INews entry parser and requires every entry to be a StoryFile. getStory
 * downloads one story by its identifier through a pipe into a reader thread and wraps the text as
 * a SimpleStory, and getStories combines both. Each operation connects, checks the inherited
 * lastReply for a code above 400, marks the connection dirty on failure and gives it back. exists
 * asks the parent directory whether it holds this queue.
 */
package de.calvito.inews.queue;

import de.calvito.inews.InewsLogging;
import de.calvito.inews.ftp.ConnectionCountException;
import de.calvito.inews.ftp.FTPConnection;
import de.calvito.inews.ftp.FtpConnectionProvider;
import de.calvito.inews.ftp.ServerException;
import de.calvito.inews.ftp.StoryFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

/**
 * with this implementation we can create a Queue object whit some methodes to communicate with a remote queue by a defined path name and server name.
 */
public class Queue extends AbstractQueueEntry implements IQueue {

	private Logger logger = Logger.getLogger(this.getClass().getCanonicalName().toString());

	/**
	 * Constructs a virtual object for a queue specified with the given parameters.
	 * @param pathName A full qualified query name.
	 * @param serverName A unique identifier of the server that stores the queue.
	 */
	public Queue(String pathName, String serverName, FtpConnectionProvider ftpServer) {
		super(pathName, serverName, ftpServer);
	}

	/**
	 * Returns the path name of the queue.
	 */
	public String getQueueName() {
		return getPathName();
	}

	public StoryFile[] getStoryFiles() throws QueueIOException {
		try {
			StoryFile[] files;
			FTPFile[] ftpFiles;

			// connect
			FTPConnection connection = null;
			try {
				connection = connect();
			} catch (Exception e) {
				// Any failure to connect, including the connection-count and server exceptions,
				// becomes a QueueIOException naming the server.
				throw new QueueIOException(MessageBundle.getMessage("Queue.openingException") + this.serverName + ".", e);
			}

			// create parser, list files and close connection
			FTPListParseEngine parser;
			try {
				parser = connection.initiateListParsing("de.calvito.inews.ftp.INewsFTPFileEntryParser", null);
			} catch (IOException ioe) {
				try {
					// A connection whose list command failed is marked dirty before it is given
					// back.
					connection.markDirty(true);
					disconnect(connection);
				} catch (IOException uioe) {
					this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.closingException"), uioe);
				}
				throw new QueueIOException(MessageBundle.getMessage("Queue.creatingParserException"), ioe);
			}
			try {
				// Cleared first so that only a reply from this listing is checked. A code above
				// 400, for example 550, is reported as a listing failure even though parsing
				// returned.
				lastReply = null; // reset reply
				ftpFiles = parser.getFiles();
				if (lastReply != null && lastReply.getReplyCode() > 400) {
					connection.markDirty(true);
					throw new QueueIOException(MessageBundle.getMessage("Queue.listingException") + this.serverName + ": " + lastReply.getReplyCode() + " - "
							+ lastReply.getMessage());
				}
			} catch (IOException ioe) {
				connection.markDirty(true);
				throw new QueueIOException(MessageBundle.getMessage("Queue.retrievingListException") + this.serverName + ".", ioe);
			} finally {
				try {
					// The connection is given back on every path, success or failure. A failing
					// close is only logged, so it does not hide the listing's own result.
					disconnect(connection);
				} catch (IOException ioe) {
					this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.closingConException"), ioe);
				}
			}

			// convert ftp file to public file
			files = new StoryFile[ftpFiles.length];
			for (int i = 0; i < ftpFiles.length; i++) {
				// An entry of another type means the path is not a queue, and the whole listing is
				// rejected.
				if (ftpFiles[i] instanceof StoryFile == false) {
					throw new QueueIOException(MessageBundle.getMessage("Queue.noQueue") + this.serverName + "]" + this.pathName + ".");
				}
				files[i] = (StoryFile) ftpFiles[i];
			}

			return files;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public IStory[] getStories(StoryFile[] stories) throws QueueIOException {
		try {
			IStory[] publicStories = new IStory[stories.length];

			for (int i = 0; i < stories.length; i++) {
				// A null entry leaves a null slot, so the result keeps the input's length and
				// order.
				if (stories[i] != null) {
					publicStories[i] = getStory(stories[i]);
				}
			}

			return publicStories;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public IStory[] getStories() throws QueueIOException {
		try {
			return getStories(getStoryFiles());
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public IStory getStory(final StoryFile ftpFile) throws QueueIOException {
		try {
			// A null file gives null rather than an error.
			if (ftpFile == null) {
				return null;
			}
			SimpleStory story = null;

			// The download writes into this pipe on the calling thread while a reader thread
			// drains it. A piped stream used from one thread could block once its buffer fills.
			PipedOutputStream localOut = new PipedOutputStream();
			final PipedInputStream localIn;
			try {
				localIn = new PipedInputStream(localOut);
			} catch (IOException ioe) {
				try {
					localOut.close();
				} catch (IOException ccioe) {
					this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.closingOutputStreamException"), ccioe);
				}
				throw new QueueIOException(ioe);
			}

			StringBuilder nsml = new StringBuilder();
			// Reads until the pipe reports end of stream, which happens once localOut is closed,
			// and appends all text to nsml.
			class RetrParser extends Thread {
				BufferedReader in;

				public RetrParser() {
					this.in = new BufferedReader(new InputStreamReader(localIn));
				}

				public void run() {
					char[] buf = new char[2048];
					int l;
					try {
						while ((l = this.in.read(buf)) != -1) {
							nsml.append(buf, 0, l);
						}
					} catch (IOException ioe) {
						Queue.this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.readingException"), ioe);
					}
				}
			}
			Thread listener = new RetrParser();
			listener.start();
			IOException genericIOExcepetion = null;

			try {
				downloadStory(ftpFile.getStoryIdentifier(), localOut);
			} catch (IOException ioe) {
				// Clearing listener marks the failure path, so a close error below is only logged
				// there and does not replace the download error.
				listener = null;
				throw new QueueIOException(ioe);
			} catch (ConnectionCountException e) {
				listener = null;
				throw new QueueIOException(e);
			} catch (ServerException e) {
				listener = null;
				throw new QueueIOException(e);
			} finally {
				try {
					// Closing the write end signals end of stream to the reader; without it the
					// join below would not return.
					localOut.close();
				} catch (IOException ioe) {
					if (listener == null) {
						this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.closingOutputStreamException"), ioe);
					}
					genericIOExcepetion = ioe;
				}
			}

			// throw pending exception
			if (genericIOExcepetion != null) {
				throw new QueueIOException(genericIOExcepetion);
			}

			// wait until all the data have read
			try {
				try {
					// All text is appended to nsml only once the reader has finished.
					listener.join();
				} catch (InterruptedException e) {
					throw new QueueIOException(MessageBundle.getMessage("Queue.storyReadThreadException") + e.getMessage());
				}
			} finally {
				try {
					// The read end is closed after the reader is done, and a failure to close it
					// is raised afterwards.
					localIn.close();
				} catch (IOException ioe) {
					genericIOExcepetion = ioe;
				}
			}

			// throw pending exception
			if (genericIOExcepetion != null) {
				throw new QueueIOException(genericIOExcepetion);
			}

			// create story object and return
			story = new SimpleStory();
			// setNSML also clears any cached XML, so getXML converts this text on first use.
			story.setNSML(nsml.toString());
			return story;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public void addStories(IStory[] stories) throws QueueIOException {
		try {
			// TODO: implement method
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public void addStory(IStory story) throws QueueIOException {
		try {
			// TODO: implement method
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public boolean exists() throws QueueIOException {
		try {
			// An empty path is never a queue, and the answer is given without contacting the
			// server.
			if (pathName.equals("")) {
				return false;
			}
			// The check lists the parent directory and asks whether it holds this path.
			String groupName = FtpDirectory.getUpperDirectory(pathName);
			IDirectory dir = new FtpDirectory(serverName, groupName, ftpServer);
			boolean exists;
			try {
				exists = dir.containsQueue(pathName);
			} catch (QueueIOException ioe) {
				// A cause whose message contains 550, the FTP reply for an unavailable file, is
				// taken as the queue not existing; any other failure is passed on.
				if (ioe.getCause().getMessage().contains(Integer.toString(550))) {
					exists = false;
				} else {
					throw ioe;
				}
			}
			return exists;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Retrieves one story into os on a fresh connection. A transfer IOException marks the
	 * connection dirty, gives it back and is rethrown. A reply above 400 is copied before the
	 * connection is given back and then raised: reply 550 gives an IOException ending in "550 - "
	 * and the server's message.
	 */
	private void downloadStory(String queueIdentifier, OutputStream os) throws IOException, ConnectionCountException, ServerException {
		String replyMsg = null;
		int replyCode = -1;

		// connect
		FTPConnection connection = connect();

		// download story from serever
		lastReply = null; // reset reply
		try {
			connection.retrieveFile(queueIdentifier, os);
		} catch (IOException e) {
			// A broken transfer leaves the connection unusable: it is marked dirty and given back.
			connection.markDirty(true);
			try {
				disconnect(connection);
			} catch (IOException ioe) {
				this.logger.log(Level.WARNING, MessageBundle.getMessage("Queue.closingConException"), ioe);
			}
			throw e;
		}
		if (lastReply != null && lastReply.getReplyCode() > 400) { // failed download because the server has send the error reply code
			replyCode = lastReply.getReplyCode();
			replyMsg = lastReply.getMessage();
		}

		// The connection is given back before any reply error is raised, so a refused retrieve
		// does not keep it.
		disconnect(connection);

		// failed download because the server has send the error reply code
		if (replyCode > 400) {
			throw new IOException(MessageBundle.getMessage("Queue.retrFilesException") + this.serverName + ": " + replyCode + " - " + replyMsg);
		}
	}
}
