/*
 * Callbacks from a HeartbeatSubscriber on start, stop, each accepted heartbeat, each timed-out
 * check, recovery and watchdog errors.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

/**
 * IHeartbeatSubscriberListener
 */
public interface IHeartbeatSubscriberListener
{

    void onStarted(EventObject e);

    void onStopped(EventObject e);

    void onHeartbeat(HeartbeatSubscriberEvent e);

    void onTimeout(HeartbeatSubscriberEvent e);

    void onRecovered(HeartbeatSubscriberEvent e);

    void onError(HeartbeatSubscriberErrorEvent e);
}
