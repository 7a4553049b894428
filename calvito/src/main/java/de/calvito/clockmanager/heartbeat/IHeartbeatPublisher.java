/*
 * Remote interface of a heartbeat publisher. HeartbeatSubscriber registers through it and doubles
 * the returned period to get its timeout. Every call can fail with RemoteException.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for heartbeat publisher
 */

public interface IHeartbeatPublisher extends Remote
{
    /**
     * In HeartbeatPublisher, the first subscriber starts the beat, and a stopped publisher throws
     * IllegalStateException.
     */
    public void addHeartbeatSubscriber(IHeartbeatSubscriber subscriber) throws RemoteException;
    public void removeHeartbeatSubscriber(IHeartbeatSubscriber subscriber) throws RemoteException ;
    public int getState() throws RemoteException;
    public long getPeriod() throws RemoteException ;
    public void addListener(IHeartbeatPublisherListener listener) throws RemoteException;
    public void removeListener(IHeartbeatPublisherListener listener) throws RemoteException;
    public IHeartbeatGate getDependentTo() throws RemoteException;
}
