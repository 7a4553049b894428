/*
 * Reports an exception raised in the heartbeat code, such as the subscriber's monitor thread being
 * interrupted, optionally naming the publisher involved.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class ExceptionEvent extends EventObject {

    private static final long serialVersionUID = -9117843663450446794L;
    private Exception exception;
    private IHeartbeatPublisher publisher;

    /**
     * Leaves publisher null, so getPublisher returns null for events built this way.
     */
    public ExceptionEvent(Object source, Exception e) {
        super(source);
        exception = e;
    }

    public ExceptionEvent(Object source, IHeartbeatPublisher p, Exception e) {
        super(source);
        this.exception = e;
        this.publisher = p;
    }

    public Exception getException() {
        return exception;
    }

    public IHeartbeatPublisher getPublisher() {
        return publisher;
    }
}
