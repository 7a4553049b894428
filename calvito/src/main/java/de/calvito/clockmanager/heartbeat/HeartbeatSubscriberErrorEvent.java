/*
 * Error event from a heartbeat subscriber. It holds the exception and, optionally, the publisher
 * involved.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class HeartbeatSubscriberErrorEvent extends EventObject
{

	private static final long serialVersionUID = -9117843663450446794L;
	private Exception exception;
	private IHeartbeatPublisher publisher;

    /**
     * Leaves the publisher null. The watchdog thread uses this form for interrupts, with itself as
     * the source.
     */
    public HeartbeatSubscriberErrorEvent(Object source, Exception e)
    {
        super(source);
        exception = e;
    }

    public HeartbeatSubscriberErrorEvent(Object source, IHeartbeatPublisher publisher, Exception e)
    {
        super(source);
        exception = e;
        this.publisher = publisher;
    }
    
    public Exception getException()
    {
        return exception;
    }

	public IHeartbeatPublisher getPublisher() {
		return publisher;
	}
}
