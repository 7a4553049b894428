/*
 * Remote view of a heartbeat publisher: subscribers register through it and read its period and
 * state, and local listeners attach to it. Every call can fail with RemoteException when made
 * across the network.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.Remote;

public interface IHeartbeatPublisher extends Remote {

    public void addHeartbeatSubscriber(IHeartbeatSubscriber listener) throws java.rmi.RemoteException;

    public void removeHeartbeatSubscriber(IHeartbeatSubscriber listener) throws java.rmi.RemoteException;

    public int getState() throws java.rmi.RemoteException;

    public long getPeriod() throws java.rmi.RemoteException;

    public void addListener(PublisherListener listener) throws java.rmi.RemoteException;

    public void removeListener(PublisherListener listener) throws java.rmi.RemoteException;
    
    public HeartbeatSource getDependentTo() throws java.rmi.RemoteException;
}
