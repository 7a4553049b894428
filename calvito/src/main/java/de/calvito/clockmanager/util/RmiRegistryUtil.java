package de.calvito.clockmanager.util;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * RmiRegistry utility. Can start the RMI registry if necessary.
 */
public class RmiRegistryUtil {

	/**
	 * Gets existing or creates a new RMI registry on the specified port. If
	 * <code>port</code> is <i>-1</i> looks on default RMI port. If not found
	 * then uses port 1099 for create call.
	 * 
	 * @param port
	 * @return - a new instance or existing one
	 * @throws Exception
	 */
	public static Registry getOrCreateRegistry(final int port) throws Exception {

		// getRegistry only builds a stub and makes no remote call, so a missing registry is found
		// by list() below, not here.
		Registry registry = null;

		// Try first to get registry
		try {
			if (port == -1)
				registry = LocateRegistry.getRegistry();
			else
				registry = LocateRegistry.getRegistry(port);
		} catch (Exception e) {
			try {
				// -1 stands for the default port, which createRegistry needs as a number.
				int hostPort = port != -1 ? port : Registry.REGISTRY_PORT;
				registry = LocateRegistry.createRegistry(hostPort);
			} catch (Exception ce) {
				throw ce;
			}
		}
		// Check registry
		try {
			// This is the first remote call; if no registry answers, one is created on the same
			// port.
			registry.list();
		} catch (Exception e) {
			try {
				int hostPort = port != -1 ? port : Registry.REGISTRY_PORT;
				registry = LocateRegistry.createRegistry(hostPort);
			} catch (RemoteException ce) {
				throw ce;
			}
		}
		// Recheck
		try {
			registry.list();
		} catch (Exception e) {
			throw e;
		}
		return registry;
	}

	/**
	 * Check if RMI registry is running.
	 * 
	 * @param port
	 * @return true if running, otherwise false.
	 */
	public static boolean isRegistryRunning(final int port) {
		Registry registry = null;

		// Try first to get registry
		try {
			if (port == -1)
				registry = LocateRegistry.getRegistry();
			else
				registry = LocateRegistry.getRegistry(port);
		} catch (Exception e) {
			return false;
		}
		// Check registry
		try {
			// Only a successful list() counts as running, because obtaining the stub succeeds
			// without a registry.
			registry.list();
		} catch (Exception re) {
			return false;
		}
		return true;
	}
}
