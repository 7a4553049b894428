/*
 * Callbacks from HeartbeatSubscriber for its start and stop, each accepted beat (onRecovered), a
 * detected loss, a return to ALIVE (onChecked) and exceptions.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public interface SubscriberListener {
    public void onStarted(EventObject event);
    public void onStopped(EventObject event);
    public void onRecovered(StateEvent event);
    public void onLost(StateEvent event);
    public void onChecked(StateEvent event);
    public void onException(ExceptionEvent event);
}
