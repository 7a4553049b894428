/*
 * Callbacks for a publisher's start, stop, heartbeat and delivery errors, made on the thread that
 * fires them.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public interface IHeartbeatPublisherListener
{
    public abstract void onStarted(EventObject e);

    public abstract void onStopped(EventObject e);

    public abstract void onHeartbeat(EventObject e);
    public abstract void onError(HeartbeatPublisherErrorEvent e);
}
