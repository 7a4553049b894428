package de.calvito.clockmanager.event;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote callback of a clock server. Each call crosses the network and fails with RemoteException
 * when the listener cannot be reached.
 */
public interface IClockListener extends Remote {

	public void updateClock(ClockEvent2 event) throws RemoteException;

	public void updateMessage(StatusMessage message) throws RemoteException;
}
