package de.calvito.inews.action;

import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

/**
 * Listener of a mailboxed queue. It is told when the queue's stories change and when the queue's
 * last read error changes.
 */
public interface EventActionServer {

	/**
	 * Called on the queue's polling thread; the event's source is the queue.
	 */
	public void queueChanged(QueueChangedEvent event);

	/**
	 * Called with the new read error, or with null once reading works again.
	 */
	public void exceptionChanged(QueueIOException exception);
}
