/*
 * Error event from a heartbeat publisher. It holds the exception and, when a delivery failed, the
 * subscriber that failed.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class HeartbeatPublisherErrorEvent extends EventObject
{

	private static final long serialVersionUID = -8423819988730737471L;
	private Exception exception;
    
    private IHeartbeatSubscriber subscriber;
    
    /**
     * Leaves both the exception and the subscriber null.
     */
    public HeartbeatPublisherErrorEvent(Object source)
    {
        super(source);
    }

    public HeartbeatPublisherErrorEvent(Object source, IHeartbeatSubscriber subscriber, Exception e)
    {
        super(source);
        this.exception = e;
        this.subscriber = subscriber;
    }
    
    /**
     * Used by the heartbeat thread to report interrupts; the subscriber stays null.
     */
    public HeartbeatPublisherErrorEvent(Object source, Exception e)
    {
        super(source);
        exception = e;
    }

    public Exception getException()
    {
        return exception;
    }

	public IHeartbeatSubscriber getSubscriber() {
		return subscriber;
	}    
}
