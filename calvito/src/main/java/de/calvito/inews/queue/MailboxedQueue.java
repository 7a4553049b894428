/*
 * Polls a cached queue on its own thread and tells registered EventActionServer listeners what
 * changed. Adding the first listener starts the thread. Each interval, run lists the story files,
 * compares them with the last listing through computeStates and findNewFiles, and fires a
 * QueueChangedEvent when anything differs. Listing failures go through setQueueIOException, which
 * notifies listeners only when a failure starts, ends or changes its message. Removing the last
 * listener sets the stop flag that the loop checks.
 */
package de.calvito.inews.queue;

import de.calvito.inews.InewsLogging;
import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.FtpConnectionProvider;
import de.calvito.inews.ftp.StoryFile;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxedQueue extends CachedQueue implements Runnable {

	private ArrayList<EventActionServer> eventActionServers;
	/**
	 * Poll period in milliseconds; setInterval never stores less than 100.
	 */
	private long interval = 1000;
	/**
	 * The thread that currently owns the poll loop; it is volatile so that an older thread sees it
	 * has been replaced.
	 */
	private volatile Thread thread;
	private volatile boolean stopped = true;
	/**
	 * Listing behind the last fired event. It is null until the first event, so the first
	 * non-empty listing reports every story as added.
	 */
	private StoryFile[] lastFiles = null;
	private QueueIOException lastException;
	private QueueChangedEvent queueChangedEvent;
	Logger logger = Logger.getLogger(this.getClass().getCanonicalName().toString());

	/**
	 * Constructs a virtual object for a queue specified with the given parameters.
	 * @param pathName A full qualified query name.
	 * @param serverName A unique identifier of the server that stores the queue.
	 */
	public MailboxedQueue(String pathName, String serverName, FtpConnectionProvider ftpServer) {
		super(pathName, serverName, ftpServer);
		this.eventActionServers = new ArrayList<EventActionServer>();
		stopped = true;
	}

	private void startThread() {
		this.stopped = false;
		this.thread = new Thread(this);
		this.thread.start();
	}

	private void stopThread() {
		this.stopped = true;
	}

	public synchronized void addEventActionServer(EventActionServer eventActionServer) {
		// add if not exists
		if (this.eventActionServers.contains(eventActionServer) == false) {
			this.eventActionServers.add(eventActionServer);
			// Only the first listener starts polling; later ones join the running loop, and
			// duplicates are ignored above.
			if (this.eventActionServers.size() == 1) {
				this.startThread();
			}
		}
	}

	public synchronized void removeEventActionServer(EventActionServer eventActionServer) {
		this.eventActionServers.remove(eventActionServer);
		// Removing the last listener only sets the flag. The thread ends after its current poll
		// and wait, or as soon as a new thread has taken its place.
		if (this.eventActionServers.size() == 0) {
			this.stopThread();
		}
	}

	/**
	 * Listeners are called while this queue's monitor is held, so addEventActionServer and
	 * removeEventActionServer wait until every listener has returned.
	 */
	protected synchronized void fireQueueChanged(QueueChangedEvent queueChangedEvent) {
		for (EventActionServer eventActionServer : this.eventActionServers) {
			// inform all registered action servers
			eventActionServer.queueChanged(queueChangedEvent);
		}
	}

	protected synchronized void fireExceptionChanged(QueueIOException qioe) {
		InewsLogging.getInstance().logException(this, qioe);
		EventActionServer[] tempEventActionServers = null;
		// The listeners are copied first and called from the copy, so a change to the list during
		// the calls does not disturb the loop.
		synchronized (this.eventActionServers) {
			tempEventActionServers = new EventActionServer[this.eventActionServers.size()];
			this.eventActionServers.toArray(tempEventActionServers);
		}
		if (tempEventActionServers != null) {
			for (int i = 0; i < tempEventActionServers.length; i++) {
				tempEventActionServers[i].exceptionChanged(qioe);
			}
		}
	}

	/**
	 * Reports the stop flag, not the thread: after the last listener is removed this is false
	 * while the thread may still be finishing its wait.
	 */
	public boolean isAlive() {
		return stopped == false;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Tries to poll the queue with the given interval time in milliseconds. The minimum value is 100 milliseconds.
	 * @param interval Time in milliseconds.
	 */
	public void setInterval(long interval) {
		// Example: 50 and 100 both become 100, and 250 stays 250.
		if (interval <= 100) {
			this.interval = 100;
		} else {
			this.interval = interval;
		}
	}

	public void run() {
		long lastRun = System.currentTimeMillis();
		// The loop ends once stopped is set, or once another thread has been started in this one's
		// place.
		while (!this.stopped && Thread.currentThread() == this.thread) {
			StoryFile[] currentFiles = null;

			// try to get automatically all files in stories
			try {
				currentFiles = getStoryFiles();
				// A successful listing clears the stored failure, which is how listeners learn
				// that the queue has recovered.
				setQueueIOException(null);
			} catch (QueueIOException e) {
				this.logger.log(Level.WARNING, e.getMessage(), e);
				setQueueIOException(e);
			}

			if (currentFiles != null) {
				// compute last event with states
				int[] states = computeStates(currentFiles, this.lastFiles);
				// findNewFiles returns the files of the last listing whose identifier no longer
				// appears now.
				StoryFile[] newFiles = findNewFiles(currentFiles, this.lastFiles);
				// Any vanished file, or any current file that is not UNCHANGED, counts as an
				// update; the loop below stops at the first changed state.
				boolean updateOccured = newFiles != null && newFiles.length > 0;
				for (int i = states.length - 1; i > -1 && updateOccured == false; i--) {
					updateOccured = states[i] != QueueChangedEvent.STORY_UNCHANGED;
				}

				if (updateOccured) {

					// merge the new stories with the current stories
					int[] addStates = new int[newFiles.length];
					for (int i = 0; i < addStates.length; i++) {
						addStates[i] = QueueChangedEvent.STORY_DELETED;
					}
					// The event lists the current files in listing order, followed by the vanished
					// ones marked STORY_DELETED. Example: last [A, B], now [B]: B becomes
					// STORY_MOVED (index 1 to 0) and A is appended as deleted, so the event holds
					// [B, A] with [MOVED, DELETED].
					StoryFile[] oldFiles = new StoryFile[currentFiles.length + newFiles.length];
					System.arraycopy(currentFiles, 0, oldFiles, 0, currentFiles.length);
					System.arraycopy(newFiles, 0, oldFiles, currentFiles.length, newFiles.length);
					int[] oldStates = new int[oldFiles.length];
					System.arraycopy(states, 0, oldStates, 0, states.length);
					System.arraycopy(addStates, 0, oldStates, states.length, newFiles.length);

					setQueueChangedEvent(new QueueChangedEvent(this, oldFiles, oldStates));
					// lastFiles only advances when an event fired, so an unchanged poll keeps
					// comparing against the same listing.
					this.lastFiles = currentFiles;
				}
			}

			// sleep
			if (this.interval > 0) {
				// Waits only for what is left of the interval after the poll itself. With 1000 ms
				// and a 300 ms poll it waits 700 ms; a poll longer than the interval starts the
				// next one at once.
				long inter = System.currentTimeMillis() - lastRun;
				if (inter < this.interval) {
					synchronized (this) {
						try {
							// Waiting on this monitor needs the synchronized block. The wait
							// releases the lock, so listeners can be added or removed in the
							// meantime.
							this.wait(this.interval - inter);
						} catch (InterruptedException e) {
							this.logger.log(Level.WARNING, MessageBundle.getMessage("MailboxedQueue.generalException") + this.getClass().getName() + ".run(): ", e);
						}
					}
				}
				lastRun = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Gives each current file a state from the first old file with the same identifier: no match
	 * means STORY_ADDED, the same locator STORY_UNCHANGED, and another locator STORY_UPDATED. A
	 * different index turns these into STORY_MOVED or STORY_UPDATED_AND_MOVED. Example: old [A@1,
	 * B@1] and new [B@1, A@2] give [MOVED, UPDATED_AND_MOVED]. With no old files every state is
	 * STORY_ADDED.
	 */
	protected int[] computeStates(StoryFile[] newFiles, StoryFile[] oldFiles) {
		if (newFiles == null) {
			return null;
		}

		int[] states = new int[newFiles.length];
		for (int newFilesCounter = 0; newFilesCounter < newFiles.length; newFilesCounter++) {
			StoryFile currentNewFile = newFiles[newFilesCounter];
			states[newFilesCounter] = QueueChangedEvent.STORY_ADDED;
			if (oldFiles != null) { // search in old files
				for (int oldFilesCounter = 0; oldFilesCounter < oldFiles.length; oldFilesCounter++) {
					if (oldFiles[oldFilesCounter].getStoryIdentifier().equals(currentNewFile.getStoryIdentifier())) {
						// check if current story was also updated
						if (oldFiles[oldFilesCounter].getStoryLocator().equals(currentNewFile.getStoryLocator())) {
							states[newFilesCounter] = QueueChangedEvent.STORY_UNCHANGED;
						} else {
							states[newFilesCounter] = QueueChangedEvent.STORY_UPDATED;
						}
						// check if current story has been also moved
						if (oldFilesCounter != newFilesCounter) {
							states[newFilesCounter] = states[newFilesCounter] == QueueChangedEvent.STORY_UPDATED ? QueueChangedEvent.STORY_UPDATED_AND_MOVED
									: QueueChangedEvent.STORY_MOVED;
						}
						break;
					}
				}
			}
		}

		return states;
	}

	/**
	 * Returns, in their old order, the old files whose identifier appears nowhere in the new
	 * array; a null old array yields an empty array.
	 */
	protected StoryFile[] findNewFiles(StoryFile[] newFiles, StoryFile[] oldFiles) {
		if (oldFiles == null) {
			return new StoryFile[0];
		}
		if (newFiles == null) {
			return oldFiles; // no current files: all old files count as missing
		}

		ArrayList<StoryFile> result = new ArrayList<StoryFile>();
		for (int i = 0; i < oldFiles.length; i++) {
			boolean found = false;
			for (int j = 0; j < newFiles.length && found == false; j++) {
				if (oldFiles[i].getStoryIdentifier().equals(newFiles[j].getStoryIdentifier())) {
					found = true;
				}
			}
			if (found == false) {
				result.add(oldFiles[i]);
			}
		}
		return result.toArray(new StoryFile[result.size()]);
	}

	public QueueChangedEvent getQueueChangedEvent() {
		return this.queueChangedEvent;
	}

	/**
	 * Stores the event and hands it to every listener on the calling thread, which in run is the
	 * poll thread.
	 */
	public void setQueueChangedEvent(QueueChangedEvent queueChangedEvent) {
		this.queueChangedEvent = queueChangedEvent;
		fireQueueChanged(this.queueChangedEvent);
	}

	public QueueIOException getQueueIOException() {
		return this.lastException;
	}

	/**
	 * Notifies only on a change: from no failure to a failure, from a failure to none (listeners
	 * then receive null), or to a failure with a different message. A repeat of the same message
	 * keeps the first exception stored.
	 */
	public void setQueueIOException(QueueIOException ioException) {
		if (this.lastException == ioException) { // compare object
			return;
		}
		if ((this.lastException == null && ioException != null) || (ioException == null && this.lastException != null)
				|| ioException.getMessage().equals(this.lastException.getMessage()) == false) {
			this.lastException = ioException;
			fireExceptionChanged(this.lastException);
		}
	}

}
