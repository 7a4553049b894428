/*
 * Remote callback through which clock updates and text messages reach listeners over RMI. Each
 * call may throw RemoteException.
 */
package de.calvito.clockmanager.event;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IClockListener extends Remote
{

    public void updateClock(IClockEvent event) throws RemoteException;

    public void updateMessage(ClockMessage message) throws RemoteException;
}
