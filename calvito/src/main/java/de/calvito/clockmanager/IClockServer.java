/*
 * Remote contract of a clock server: clients register an IClockListener for pushed updates, can
 * poll the current event and message, and obtain the server's heartbeat publisher to watch the
 * connection. Every method may throw RemoteException.
 */
package de.calvito.clockmanager;

import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IClockServer extends Remote {

    public abstract void addClockListener(IClockListener clockListener)
            throws RemoteException;

    public abstract void removeClockListener(IClockListener clockListener)
            throws RemoteException;

    public abstract IClockEvent getClockServerEvent() throws RemoteException;

    public abstract ClockMessage getClockServerMessage() throws RemoteException;

    public abstract IHeartbeatPublisher getHeartbeatPublisher()
            throws RemoteException;

}
