/*
 * Callbacks for local observers of a publisher: its start, its stop, a sent beat and a failure.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public interface PublisherListener {
    public void notifyPublisherStart(EventObject event);

    public void notifyPublisherStop(EventObject event);

    public void notifyPublisherSent(EventObject event);

    public void notifyPublisherException(FailureEvent failure);
}
