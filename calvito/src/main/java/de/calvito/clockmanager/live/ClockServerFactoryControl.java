/*
 * Publishes a ClockServerFactory under a fixed name in an RMI registry on a given port and tracks
 * whether it is running. createRegistry must be called first: it obtains the registry, which start
 * and startFactory bind into, and then starts the factory. stop unregisters the factory's servers
 * and unbinds the name; start builds a new factory and binds it again. Failures are logged with
 * texts from Messages instead of being thrown, except that createRegistry returns an error text.
 */
package de.calvito.clockmanager.live;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class controls the server launched for the iNEWS live client.
 * 
 * 
 */
public class ClockServerFactoryControl {

	/**
	 * The int default of state is 0, so a new instance begins in STATE_NOT_STARTED.
	 */
	public final static int STATE_NOT_STARTED = 0;

	public final static int STATE_STOPPED = 1;

	public final static int STATE_RUNNING = 2;

	private int state;

	ClockServerFactory factory;

	/**
	 * Set only by createRegistry; startFactory and stop use it.
	 */
	Registry registry;

	Logger logger;

	boolean disposed = false;

	String name;

	int port;

	public ClockServerFactoryControl(String name, int port) {
		logger = Logger.getLogger(ClockServerFactoryControl.class.getCanonicalName());
		this.name = name;
		this.port = port;
	}

	public void stop() {
		// Stopping is a no-op unless running, so stop can be called repeatedly and before any
		// start.
		if (state == STATE_STOPPED || state == STATE_NOT_STARTED) {
			return;
		}
		// The factory's registered servers are removed before the factory's own name is unbound.
		factory.unregisterAll();
		try {
			registry.unbind(name);
		} catch (AccessException e) {
			logger.log(Level.WARNING, Messages.getMessage("ClockServerFactoryControl.exceptionShutdown"), e);
		} catch (RemoteException e) {
			logger.log(Level.WARNING, Messages.getMessage("ClockServerFactoryControl.exceptionShutdown"), e);
		} catch (NotBoundException e) {
			logger.log(Level.WARNING, Messages.getMessage("ClockServerFactoryControl.exceptionShutdown"), e);
		}

		logger.log(Level.INFO, Messages.getMessage("ClockServerFactoryControl.csfStopped"));
		// The state becomes STATE_STOPPED even when unbinding failed and was only logged.
		state = STATE_STOPPED;
	}

	public void start() {
		startFactory();
	}

	/**
	 * Returns false when already running or when creating or binding fails; on failure the state
	 * is left unchanged.
	 */
	private boolean startFactory() {
		if (state == STATE_RUNNING) {
			return false;
		}
		try {
			// Each start creates a fresh factory, so servers bound to an earlier factory are not
			// carried over.
			factory = new ClockServerFactory(registry);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionCreatingCSF"), e);
			return false;
		}

		try {
			// Throws AlreadyBoundException if the name is still bound, for example after a stop
			// whose unbind failed.
			registry.bind(name, factory);
		} catch (AccessException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionRegistryBinding"),
					e);
			return false;
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionRegistryBinding"),
					e);
			return false;
		} catch (AlreadyBoundException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionRegistryBinding"),
					e);
			return false;
		}
		state = STATE_RUNNING;
		logger.log(Level.INFO, Messages.getMessage("ClockServerFactoryControl.csStarted"));
		return true;
	}

	/**
	 * Registers a clock server at the factory. If a problem occurs, it is logged.
	 * 
	 * @param clockServer
	 * @param description
	 */
	public void bindClockServer(IClockServer clockServer, ServerDescription description) {
		try {
			factory.registerClockServer(clockServer, description, null);
		} catch (AccessException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionCSBinding")
					+ description.getDescription(), e);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, Messages.getMessage("ClockServerFactoryControl.exceptionCSBinding")
					+ description.getDescription(), e);
		}
	}

	/**
	 * If nothing is running, stop returns at once and this only starts.
	 */
	public void restart() {
		stop();
		start();
	}

	public void dispose() {
		stop();
		// The factory reference is dropped after stop, so later bindClockServer calls have no
		// factory.
		factory = null;
		disposed = true;
	}

	public String getStateDescription() {
		switch (state) {
		case STATE_NOT_STARTED:
			return Messages.getMessage("ClockServerFactoryControl.csNotStarted");
		case STATE_STOPPED:
			return Messages.getMessage("ClockServerFactoryControl.stopped");
		case STATE_RUNNING:
			return Messages.getMessage("ClockServerFactoryControl.running");
		default:
			// Reached only if state holds a value other than the three constants.
			return null;
		}
	}

	/**
	 * Returns null on success, otherwise a message ending with the port, e.g. the in-use text
	 * followed by "1099".
	 */
	public String createRegistry() {
		/*
		 * Check that no one else is listening at the requested port.
		 */
		if (RmiRegistryUtil.isRegistryRunning(port)) {
			return Messages.getMessage("ClockServerFactoryControl.registryPortInUse") + port;
		}
		/* Create a registry on the local host if necesssary */
		try {
			registry = RmiRegistryUtil.getOrCreateRegistry(port);
		} catch (Exception e) {
			return Messages.getMessage("ClockServerFactoryControl.cannotCreateRegistry") + port + ".";
		}
		/* Launch a clock server factory */
		startFactory();
		return null;
	}

}
