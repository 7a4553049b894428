/*
 * Remote view of a subscriber, through which the publisher delivers each beat and others read its
 * state or attach listeners.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.Remote;

public interface IHeartbeatSubscriber extends Remote {

    public void notifyHeartbeat(HeartbeatEvent event) throws java.rmi.RemoteException;

    public void addListener(SubscriberListener listener) throws java.rmi.RemoteException;

    public void removeListener(SubscriberListener listener) throws java.rmi.RemoteException;

    public int getState() throws java.rmi.RemoteException;
}
