/*
 * Binds clock servers in an RMI registry under their description ids and keeps a list of those
 * descriptions for remote clients. register binds the server, or rebinds it when the id is taken,
 * and then records the description. getClockServer looks a server up by id through the registry
 * again. unbindAll walks a snapshot of the list and unregisters each server. The registry and the
 * description list are the shared state, and the list stays null until the first register creates
 * it.
 */
package de.calvito.clockmanager;

import de.calvito.clockmanager.info.ServerInfo;

import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Binds clock servers in an RMI registry and keeps their descriptions.
 */
public class ClockServerFactory extends UnicastRemoteObject implements
		IClockServerFactory {
	private static final long serialVersionUID = -7639856258808990886L;
	private Registry registry;
	/**
	 * Created on the first register and null until then; getClockServerDescription hands this null
	 * on to callers as is.
	 */
	private List<ClockServerDescription> serverDescriptions;
	Logger logger;

	public ClockServerFactory(Registry registry) throws RemoteException {
		super();
		this.registry = registry;
		// The logger is named after the runtime class, so a subclass logs under its own name.
		logger = Logger.getLogger(getClass().getCanonicalName().toString());
	}

	@Override
	public List<ClockServerDescription> getClockServerDescription() {
		return serverDescriptions;
	}

	protected Registry getRegistry() {
		return registry;
	}

	protected void setRegistry(Registry registry) {
		this.registry = registry;
	}

	/**
	 * Register a clock server at the registry.
	 * 
	 * @param clockServer
	 *            the server
	 * @param description
	 *            server description
	 * @param layout
	 *            client layout
	 * @throws AccessException
	 *             exception
	 * @throws RemoteException
	 *             exception
	 */
	public void register(IClockServer clockServer,
			ClockServerDescription description, ServerInfo layout)
			throws AccessException, RemoteException {
		try {
			// If the id is already bound, rebind replaces the old server, and its description is
			// replaced too, so each id appears once.
			registry.bind(description.getId(), clockServer);
		} catch (AlreadyBoundException e) {
			registry.rebind(description.getId(), clockServer);
			// The list can still be null here when the very first register meets an id that was
			// already bound in the registry.
			if (serverDescriptions != null) {
				removeDescription(description.getId());
			}
		}
		if (serverDescriptions == null) {
			serverDescriptions = new ArrayList<ClockServerDescription>();
		}
		serverDescriptions.add(description);
	}

	/**
	 * Call on shutdown to remove all elements from the registry
	 */
	public void unbindAll() {
		if (getClockServerDescription() == null) {
			return;
		}
		// The descriptions are copied to an array first because unregister removes entries from
		// the live list while this loop runs.
		ClockServerDescription[] csDescriptionClone = getClockServerDescription()
				.toArray(new ClockServerDescription[] {});

		for (ClockServerDescription csd : csDescriptionClone) {
			try {
				IClockServer cs = getClockServer(csd.getId());
				unregister(cs);
			} catch (RemoteException e) {
				// A failed lookup for one id is only logged, and the loop goes on with the next
				// description.
				logger.log(Level.WARNING, Messages
						.getMessage("ClockServerFactory.0"), e);
			}
		}
	}

	public void unregister(IClockServer clockServer) {
		// The binding name comes from the server's hashCode; for example, a hashCode of 42 unbinds
		// the name "42".
		String id = Integer.toString(clockServer.hashCode());
		try {
			registry.unbind(id);
		} catch (AccessException e) {
			logger.log(Level.WARNING, Messages
					.getMessage("ClockServerFactory.1"), e);
		} catch (RemoteException e) {
			logger.log(Level.WARNING, Messages
					.getMessage("ClockServerFactory.1"), e);
		} catch (NotBoundException e) {
			logger.log(Level.WARNING, Messages
					.getMessage("ClockServerFactory.1"), e);
		}
		// Each unbind failure above is only logged, so the description is removed here even when
		// no name was unbound.
		removeDescription(Integer.toString(clockServer.hashCode()));
	}

	private void removeDescription(String id) {
		// Backwards, so a removal skips no entry.
		for (int i = serverDescriptions.size() - 1; i >= 0; i--) {
			// Every entry with a matching id is removed, not just the first, and a description
			// whose getId returns null makes equals throw a NullPointerException here.
			if (serverDescriptions.get(i).getId().equals(id)) {
				synchronized (serverDescriptions) {
					serverDescriptions.remove(i);
				}
			}
		}
	}

	@Override
	public IClockServer getClockServer(String descriptionID)
			throws RemoteException {
		IClockServer c = null;
		// An object bound under the id that is not an IClockServer yields null rather than an
		// exception. Only an unbound id becomes a RemoteException that wraps the
		// NotBoundException.
		try {
			Remote o = registry.lookup(descriptionID);
			if (o instanceof IClockServer)
				c = (IClockServer) o;
			return c;
		} catch (NotBoundException e) {
			throw new RemoteException(Messages.getMessage("ClockServerFactory.2"),
					e);
		}

	}

	@Override
	public ServerInfo getClientLayout() {
		throw new UnsupportedOperationException(Messages
				.getMessage("ClockServerFactory.3"));
	}

	@Override
	public ServerInfo getClientLayout(String descriptionID) {
		throw new UnsupportedOperationException(Messages
				.getMessage("ClockServerFactory.3"));
	}
}
