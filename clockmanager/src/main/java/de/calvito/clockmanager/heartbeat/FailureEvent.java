/*
 * Reports a failure on the publishing side, such as a subscriber whose remote notify call threw,
 * or an interrupted pulse thread.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class FailureEvent extends EventObject {

    private static final long serialVersionUID = -8423819988730737471L;
    private Exception exception;
    private IHeartbeatSubscriber subscriber;

    /**
     * Leaves both exception and subscriber null; the two-argument constructor below sets only the
     * exception, so its getSubscriber returns null.
     */
    public FailureEvent(Object source) {
        super(source);
    }

    public FailureEvent(Object source, IHeartbeatSubscriber subscriber, Exception exception) {
        super(source);
        this.exception = exception;
        this.subscriber = subscriber;
    }

    public FailureEvent(Object source, Exception exception) {
        super(source);
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public IHeartbeatSubscriber getSubscriber() {
        return this.subscriber;
    }
}
