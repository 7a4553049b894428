/*
 * Remote side that a publisher calls for each heartbeat. It also lets clients attach listeners and
 * read the subscriber's state.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for synchronus heartbeat protocoll
 * @stereotype observer
 */
public interface IHeartbeatSubscriber extends Remote
{
    /**
     * HeartbeatSubscriber accepts only beats numbered above the last one it took, so a repeated or
     * older beat changes nothing.
     */
    void notifyHeartbeat(Heartbeat heartbeat) throws RemoteException;
    public void addListener(IHeartbeatSubscriberListener iHeartbeatSubscriberListener) throws RemoteException;
    public void removeListener(IHeartbeatSubscriberListener iHeartbeatSubscriberListener) throws RemoteException;
    public int getState() throws RemoteException;
}
