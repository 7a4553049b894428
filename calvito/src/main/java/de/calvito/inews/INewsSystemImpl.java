package de.calvito.inews;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.FtpConnectionProvider;
import de.calvito.inews.ftp.FtpServerState;
import de.calvito.inews.queue.CachedQueue;
import de.calvito.inews.queue.IDirectory;
import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.MailboxedQueue;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.queue.FtpDirectory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>
 * An INews system backed by one FTP connection provider. It manages the
 * mailboxed queues of registered action servers and tracks the state of the
 * system.
 * <p>
 */
public class INewsSystemImpl implements Observer, IINewsSystem {

	/** The name of this system. */
	private String name;

	/**
	 * queues - The queues that have action servers registered.
	 */
	private ArrayList queues;

	/**
	 * server - The connection provider used by the queues of this system.
	 */
	private FtpConnectionProvider server = null;

	/**
	 * STATE_OFFLINE - System is offline.
	 */
	public final static int STATE_OFFLINE = 0;

	/** STATE_ONLINE - System is up and running normally. */
	public final static int STATE_ONLINE = 1;

	/** STATE_DOWN - System is down. */
	public final static int STATE_DOWN = 2;

	/**
	 * systemState - Will hold one of above static constant values describing
	 * system state.
	 */
	private int systemState;

	/**
	 * Instantiates new INewsSystemImpl object with name <i>name</i>. Also
	 * creates the empty list of queues.
	 * 
	 * @param name -
	 *            name of the system.
	 * @param server -
	 *            the ftp server.
	 */
	protected INewsSystemImpl(String name, FtpServerState server) {
		this.name = name;
		this.queues = new ArrayList();
		this.server = server;
		// A new system starts online. Only update() from the observed provider changes the state.
		this.systemState = STATE_ONLINE;
		server.addObserver(this);
	}

	/**
	 * Adds an actionserver to the queue with <i>queueName</i> or creates a new
	 * queue if there is no queue with <i>queueName</i>.
	 * 
	 * @param queueName
	 *            - name of directory for the actionserver.
	 * @param server -
	 *            the actionserver.
	 * @throws INewsStateException
	 * @throws QueueIOException
	 */
	public void addActionServer(EventActionServer server, String queueName)
			throws INewsStateException, QueueIOException {
		try {
			// Passing -1 as interval means an existing queue with a larger interval drops to -1,
			// and a new queue gets -1.
			addActionServer(server, queueName, -1);
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Adds an actionserver to the queue with <i>queueName</i> or creates a new
	 * queue if there is no queue with <i>queueName</i>.
	 * 
	 * @param server -
	 *            the actionserver.
	 * @param queueName -
	 *            name of the queue.
	 * @param syncinterval -
	 *            The syncinterval for this server. If smaller then the current
	 *            one, then the interval will be changed.
	 * @throws INewsStateException
	 * @throws QueueIOException
	 */
	synchronized public void addActionServer(EventActionServer server,
			String queueName, int syncinterval) throws INewsStateException,
			QueueIOException {
		try {
			// Only the online state, or a value matching none of the constants, passes these
			// checks. In any other state nothing is registered.
			if (systemState == STATE_OFFLINE)
				throw new INewsStateException(name
						+ Messages.getMessage("INewsSystem.offlineMessage"), //$NON-NLS-1$
						systemState);
			if (systemState == STATE_DOWN)
				throw new INewsStateException(name
						+ Messages.getMessage("INewsSystem.downMessage"), //$NON-NLS-1$
						systemState);

			// At most one queue per name is held, because a queue is only added when none matches,
			// so get(0) is the only one.
			ArrayList newQueues = findQueuesByName(queueName);

			// if queue (only one allowed for now) exists, then add a new
			// server to its server list. else create a new queue and add
			// the action server. add queue to global list.
			if (newQueues.size() > 0) {
				MailboxedQueue newQueue = (MailboxedQueue) newQueues.get(0);
				newQueue.addEventActionServer(server);
				// Set this queues interval to the server with the shortest
				// interval to make sure all servers have a short interval.
				if (newQueue.getInterval() > syncinterval)
					newQueue.setInterval(syncinterval);
			} else {
				// Check first if directory exists.
				MailboxedQueue newQueue = new MailboxedQueue(getName(),
						queueName, this.server);
				// The queue must exist on the server before anything is registered; on failure
				// neither the server nor the queue is added.
				if (!newQueue.exists()) {
					IDirectory dir = new FtpDirectory(getName(), queueName,
							this.server);
					// This check only chooses the error message: an existing directory of that
					// name gets a different text than a missing name.
					if (dir.exists()) {
						throw new QueueIOException("[" + getName() + "]"
								+ queueName
								+ Messages.getMessage("INewsSystem.directory")); //$NON-NLS-1$
					}
					throw new QueueIOException(
							Messages.getMessage("INewsSystem.noSuchQueue") //$NON-NLS-1$
									+ getName() + "]" + queueName + "."); //$NON-NLS-1$
				}
				newQueue.setInterval(syncinterval);
				newQueue.addEventActionServer(server);
				queues.add(newQueue);
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Removes action server from <i>this</i> INewsSystem
	 * 
	 * @param server -
	 *            server to remove from system.
	 */
	public void removeActionServer(EventActionServer server) {
		removeActionServer(server, null);
	}

	/**
	 * Removes action server from specified queue.
	 * 
	 * @param server -
	 *            server to remove from queue.
	 * @param queueName -
	 *            directory name to remove server from.
	 */
	synchronized public void removeActionServer(EventActionServer server,
			String queueName) {
		Iterator qIter;
		// A null name removes the server from every queue.
		if (queueName == null) {
			qIter = queues.iterator();
		} else {
			qIter = findQueuesByName(queueName).iterator();
		}

		// Dead queues are removed in a second pass, because removing from queues while iterating
		// over it would throw ConcurrentModificationException.
		ArrayList unallocatedQueues = new ArrayList();
		while (qIter.hasNext()) {
			MailboxedQueue queue = (MailboxedQueue) qIter.next();
			queue.removeEventActionServer(server);
			// Collect queues that are no longer alive.
			if (!queue.isAlive()) {
				unallocatedQueues.add(queue);
			}
		}

		// De-Reference all queues not alive.
		qIter = unallocatedQueues.iterator();
		while (qIter.hasNext()) {
			MailboxedQueue queue = (MailboxedQueue) qIter.next();
			queues.remove(queue);
		}

	}

	/**
	 * @param transaction -
	 *            name of the queue
	 * @return - ArrayList of queues found.
	 */
	private ArrayList findQueuesByName(String transaction) {
		ArrayList allQueues = new ArrayList();
		Iterator qIter = queues.iterator();
		while (qIter.hasNext()) {
			MailboxedQueue q = (MailboxedQueue) qIter.next();
			// This is an exact, case-sensitive match, and a null name matches nothing.
			if (q.getQueueName().equals(transaction))
				allQueues.add(q);
		}
		return allQueues;
	}

	/**
	 * Gets queue from server.
	 * 
	 * @param queueName -
	 *            name of queue to get from server.
	 * @return - the found queue, never null.
	 * @throws INewsStateException -
	 *             if system is not available
	 * @throws QueueIOException -
	 *             if queue is not available
	 */
	public IQueue getQueue(String queueName) throws INewsStateException,
			QueueIOException {
		try {
		if (systemState == STATE_OFFLINE)
				throw new INewsStateException(this.getSystemStateMessage(),
						systemState);
			if (systemState == STATE_DOWN)
				throw new INewsStateException(this.getSystemStateMessage(),
						systemState);

			// Each call builds a new CachedQueue, which is not one of the registered mailboxed
			// queues.
			IQueue q = new CachedQueue(this.getName(), queueName, this.server);
			if (!q.exists()) {
				// Test if directory instead of queue, to customize the
				// message.
				IDirectory dir = new FtpDirectory(this.getName(), queueName,
						this.server);
				if (dir.exists()) {
					throw new QueueIOException("[" + this.getName() + "]"
							+ queueName
							+ Messages.getMessage("INewsSystem.directory")); //$NON-NLS-1$
				}
				throw new QueueIOException(
						Messages.getMessage("INewsSystem.noSuchQueue") //$NON-NLS-1$
								+ this.getName() + "]" + queueName + "."); //$NON-NLS-1$
			}
			return q;
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	/**
	 * Gets the name of this system
	 * 
	 * @return - system name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the state of this system
	 * 
	 * @return - system state.
	 */
	public int getSystemState() {
		return systemState;
	}

	/**
	 * Gets the message describing the state of this system
	 * 
	 * @return - system state message.
	 */
	public String getSystemStateMessage() {
		// Any state other than offline and down gets the online message.
		switch (getSystemState()) {
			case STATE_OFFLINE:
				return name
						+ Messages.getMessage("INewsSystem.offlineMessage"); //$NON-NLS-1$
			case STATE_DOWN:
				return name + Messages.getMessage("INewsSystem.downMessage"); //$NON-NLS-1$
			default:
				return name + Messages.getMessage("INewsSystem.onlineMessage"); //$NON-NLS-1$
		}
	}

	/**
	 * Sets this system state to the new state
	 * 
	 * @param state
	 */
	private void setSystemState(int state) {
		if (systemState != state) {
			systemState = state;
		}
	}

	public void update(Observable o, Object arg) {
		// Map the server state of the observed connection provider to the
		// system state.
		if (o == server && o instanceof FtpServerState) {
			FtpServerState mirror = (FtpServerState) o;
			// The provider's codes differ from this class's constants. Other codes leave the state
			// unchanged.
			switch (mirror.getServerState()) {
				case FtpServerState.FTP_SERVER_DOWN:
					setSystemState(STATE_DOWN);
					break;
				case FtpServerState.FTP_SERVER_ONLINE:
					setSystemState(STATE_ONLINE);
					break;
				case FtpServerState.FTP_SERVER_OFFLINE:
					setSystemState(STATE_OFFLINE);
					break;
				default:
			}
		}
	}
}
