package de.calvito.clockmanager;

import de.calvito.clockmanager.info.ServerInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The {@link IClockServerFactory} manages a number of {@link IClockServer}-s,
 * as well as their {@link ClockServerDescription}s.
 */
public interface IClockServerFactory extends Remote {

	/**
	 * Returns a server by id
	 * 
	 * @param descriptionID
	 *            the id of the description
	 * @return the server
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public IClockServer getClockServer(String descriptionID)
			throws RemoteException;

	/**
	 * Returns all known {@link ClockServerDescription}s.
	 * 
	 * @return the known {@link ClockServerDescription}s
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public List<ClockServerDescription> getClockServerDescription()
			throws RemoteException;

	/**
	 * Returns an overall {@link ServerInfo}-description for the server.
	 * 
	 * @return the descriptor for the client
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public ServerInfo getClientLayout() throws RemoteException;

	/**
	 * Returns a {@link ServerInfo}-description of the requested server.
	 * 
	 * @param descriptionID
	 *            the desired server-id
	 * @return the descriptor
	 * @throws RemoteException
	 *             thrown by RMI
	 */
	public ServerInfo getClientLayout(String descriptionID)
			throws RemoteException;

}
