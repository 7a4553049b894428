package de.calvito.clockmanager;

import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote view of a clock server. Every call goes over RMI and may fail with RemoteException.
 */
public interface IClockServer extends Remote {
	/**
	 * Adds a clock listener. The listener is reported via RMI.
	 * 
	 * @param listener
	 *            the listener
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public void addClockListener(IClockListener listener)
			throws RemoteException;

	/**
	 * Removes a clock listener.
	 * 
	 * @param listener
	 *            the listener
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public void removeClockListener(IClockListener listener)
			throws RemoteException;

	/**
	 * These return the most recent event or message. In AbstractClockServer they are null until
	 * the first one is set.
	 */
	public ClockEvent2 getClockServerEvent() throws RemoteException;

	public StatusMessage getClockServerMessage() throws RemoteException;

	public IHeartbeatPublisher getHeartbeatPublisher() throws RemoteException;
}
