package de.calvito.inews;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.queue.QueueIOException;

/**
 * An iNEWS system on which action servers watch queues.
 */
public interface IINewsSystem {

	/**
	 * Registers the action server at the queue with the given name, polled at least every
	 * syncinterval milliseconds.
	 */
	public void addActionServer(EventActionServer server, String queueName, int syncinterval)
			throws INewsStateException, QueueIOException;

	/**
	 * Removes the action server from all queues of this system.
	 */
	public void removeActionServer(EventActionServer server);
}
