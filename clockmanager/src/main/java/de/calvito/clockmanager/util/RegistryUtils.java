/*
 * Finds an RMI registry on a port, or on the default port when port is -1, and creates one locally
 * when none can be located or the located one does not answer list(). isRegistryAvailable runs the
 * same lookup and probe without creating anything.
 */
package de.calvito.clockmanager.util;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class RegistryUtils {

	public static Registry getOrCreateRegistry(int port) throws Exception {
		Registry reg = null;
		try {
			if (port == -1) {
				reg = LocateRegistry.getRegistry();
			}
			else {
				reg = LocateRegistry.getRegistry(port);
			}
		}
		catch (Exception e) {
			try {
				reg = LocateRegistry.createRegistry(port != -1 ? port : Registry.REGISTRY_PORT);
			}
			catch (Exception ce) {
				throw ce;
			}
		}

		// getRegistry only builds a stub without contacting anything, so list() is the real
		// reachability probe.
		try {
			reg.list();
		}
		catch (Exception e) {
			// the located registry is not usable, create one
			try {
				reg = LocateRegistry.createRegistry(port != -1 ? port : Registry.REGISTRY_PORT);
			}
			catch (RemoteException re) {
				throw re;
			}
		}
		// The second probe also checks a freshly created registry before it is returned.
		try {
			reg.list();
			// okay, we have a functional registry
		}
		catch (Exception e) {
			throw e;
		}

		return reg;

	}

	public static boolean isRegistryAvailable(int port) {
		Registry reg = null;
		try {
			if (port == -1) {
				reg = LocateRegistry.getRegistry();
			}
			else {
				reg = LocateRegistry.getRegistry(port);
			}
		}
		catch (Exception e) {
			return false;
		}

		try {
			reg.list();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
