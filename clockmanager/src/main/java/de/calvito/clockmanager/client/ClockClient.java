/*
 * Acts as the client-side model that follows one selected clock server over RMI and passes its
 * updates on to local ClockClientListener objects. setClockServerDescription detaches from the
 * previous server and resolves the new one through the first configured factory URL that yields
 * it. It then pulls that server's current event and message, registers this object as a remote
 * clock listener and subscribes to the server's heartbeat publisher. Remote pushes arrive through
 * updateClock and updateMessage, and heartbeat state through the SubscriberListener callbacks.
 * Both paths go through setClockEvent and setMessage, which notify listeners only when the stored
 * reference changes.
 */
package de.calvito.clockmanager.client;

import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.IClockServerFactory;
import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.heartbeat.HeartbeatSubscriber;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.IHeartbeatSubscriber;
import de.calvito.clockmanager.heartbeat.ExceptionEvent;
import de.calvito.clockmanager.heartbeat.StateEvent;
import de.calvito.clockmanager.heartbeat.SubscriberListener;

import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the data model for the {@link ClockClientFrame}. Expects the
 * construction information about the server factories available.
 * 
 * @see ClockClientFrame
 */
public class ClockClient extends UnicastRemoteObject implements IClockListener, SubscriberListener {

	private static final long serialVersionUID = 4935124891058999130L;

	/**
	 * Null while no server is selected; the heartbeat callbacks check it before posting any
	 * message.
	 */
	IClockServer clockServer; // the currently selected server

	private ClockServerDescription description = null; // the description belonging to the selected server

	private List<ClockClientListener> listeners; // all listeners added to this

	/**
	 * Order matters: connectToServer and fetchDescriptions try these URLs in list order and stop
	 * at the first success.
	 */
	private List<String> factoryUrls = null; // the RMI urls

	private Logger logger;

	/**
	 * Constructs a new ClockClient.
	 * 
	 * @param factoryUrls
	 *            the RMI URLs of the servers, see
	 *            {@link ClockClient#getDescriptions()}
	 */
	public ClockClient(String[] factoryUrls) throws RemoteException {
		logger = Logger.getLogger(this.getClass().getCanonicalName().toString());
		// Listeners may change while an RMI thread delivers an update to them.
		listeners = new CopyOnWriteArrayList<ClockClientListener>();
		// Arrays.asList gives a fixed-size list backed by the given array, so the set of URLs
		// cannot grow after construction.
		this.factoryUrls = Arrays.asList(factoryUrls);
	}

	/**
	 * Switches to the server described by description. Passing the current reference does nothing,
	 * and passing null detaches and notifies listeners with null. The check is by reference, so an
	 * equal but distinct description still reconnects.
	 */
	public void setClockServerDescription(ClockServerDescription description) throws ClockClientException {
		if (this.description != description) {
			// Cleared first so that the description stays null if connectToServer throws below.
			this.description = null;
			if (clockServer != null) {
				try {
					clockServer.getHeartbeatPublisher().removeHeartbeatSubscriber(heartbeatSubscriber);
				}
				catch (RemoteException re) {
					logger.log(Level.WARNING, Messages.getString("ClockClient.ExceptionWhileRemovingHeartbeatSubscriber"), re);
				}
				try {
					clockServer.removeClockListener(this);
				}
				catch (RemoteException re) {
					logger.log(Level.WARNING, Messages.getString("ClockClient.ExceptionWhileRemovingClockClient"), re);
				}
				finally {
					// The finally block drops the old server reference even when unregistering
					// fails.
					clockServer = null;
				}
			}
			IClockServer server = null;
			if (description != null) {
				// Throws ClockClientException when no factory yields the server, leaving both
				// clockServer and description null.
				server = connectToServer(description);
			}

			clockServer = server;
			this.description = description;
			// Listeners hear about the new description before the first event and message of that
			// server reach them.
			fireDescriptionChanged(this.description);

			if (server != null) {
				try {
					// Seeds the model with the server's current state, so listeners need not wait
					// for the first push.
					setClockEvent(server.getClockServerEvent());
					setMessage(server.getClockServerMessage());
				}
				catch (RemoteException re) {
					String errorText = Messages.getString("ClockClient.ExceptionRetrievingEvents");
					logger.log(Level.WARNING, errorText, re);
					// A retrieval failure is shown to listeners as a warning and does not abort
					// the switch.
					setMessage(new StatusMessage(Messages.getString("ClockClient.ExceptionRetrievingEvents"), StatusMessage.LEVEL_WARNING));
				}

				try {
					// If registration fails, the client lets go of the new server and throws.
					server.addClockListener(this);
				}
				catch (RemoteException re) {
					clockServer = null;
					this.description = null;
					throw new ClockClientException(Messages.getString("ClockClient.ExceptionConnecting"), re);
				}
				try {
					// Detaching from the previous subscriber keeps its callbacks from reporting on
					// the old server.
					if (heartbeatSubscriber != null) {
						heartbeatSubscriber.removeListener(this);
						heartbeatSubscriber = null;
					}
					// An outage of the old server says nothing about the new one.
					connectionBroken = false;
					IHeartbeatPublisher hbp = server.getHeartbeatPublisher();
					heartbeatSubscriber = new HeartbeatSubscriber(hbp);
					heartbeatSubscriber.addListener(this);
				}
				catch (RemoteException re) {
					// A heartbeat setup failure is only logged, and the server stays selected
					// without connection monitoring.
					logger.log(Level.WARNING, Messages.getString("ClockClient.exceptionAddingHeartbeatSubscriber"), re);
				}
			}

		}
	}

	/**
	 * Watches the selected server's heartbeat publisher and reports back through the
	 * SubscriberListener callbacks; it is replaced on each successful switch.
	 */
	private IHeartbeatSubscriber heartbeatSubscriber;

	public void addListener(ClockClientListener ccl) {
		listeners.add(ccl);
	}

	public void removeListener(ClockClientListener ccl) {
		listeners.remove(ccl);
	}

	/**
	 * Unregisters from the current server but leaves clockServer, description and the heartbeat
	 * subscriber as they are.
	 */
	public void disconnect() {
		if (clockServer != null) {
			try {
				clockServer.removeClockListener(this);
			}
			catch (RemoteException re) {
				logger.log(Level.WARNING, Messages.getString("ClockClient.ExceptionWhileRemovingClockClient"), re);
			}
		}
	}

	/**
	 * Fetches the descriptions available via the factories provided during
	 * construction
	 * 
	 * @return a list of descriptions available via the factories
	 */
	public List<ClockServerDescription> getDescriptions() throws ClockClientException {
		// Each call queries the factories remotely again; no result is kept.
		return fetchDescriptions();
	}

	/**
	 * Listeners are called synchronously on the caller's thread, which for remote pushes is an RMI
	 * thread.
	 */
	protected void fireMessage(StatusMessage message) {
		for (final ClockClientListener ccl : listeners) {
			ccl.messageReceived(message);
		}
	}

	protected void fireClockEvent(ClockEvent2 clockEvent) {
		for (final ClockClientListener ccl : listeners) {
			ccl.clockEventReceived(clockEvent);
		}
	}

	protected void fireDescriptionChanged(ClockServerDescription description) {
		for (final ClockClientListener ccl : listeners) {
			ccl.descriptionChanged(description);
		}
	}

	/**
	 * Asks each factory, in configured order, for the server with the description's id and returns
	 * the first non-null result. Example: with URLs A and B, if A's lookup throws
	 * NotBoundException and B returns a server, A's exception is logged as WARNING and B's server
	 * is returned. If both fail, both exceptions are logged as SEVERE and ClockClientException is
	 * thrown. A factory that returns null without an exception also counts as a miss.
	 */
	private IClockServer connectToServer(final ClockServerDescription description) throws ClockClientException {
		if (description == null) {
			return null;
		}
		IClockServer clockServer = null;

		List<Exception> eList = new ArrayList<Exception>();

		for (final String factoryUrl : this.factoryUrls) {
			try {
				IClockServerFactory factory = (IClockServerFactory) Naming.lookup(factoryUrl);
				clockServer = factory.getClockServer(description.getId());
			}
			catch (AccessException ex) {
				eList.add(ex);
				clockServer = null;
			}
			catch (RemoteException ex) {
				eList.add(ex);
				clockServer = null;
			}
			catch (NotBoundException ex) {
				eList.add(ex);
				clockServer = null;
			}
			catch (MalformedURLException ex) {
				eList.add(ex);
				clockServer = null;
			}
			if (clockServer != null) {
				break;
			}
		}

		// log all exceptions

		for (final Exception ex : eList) {
			if (clockServer == null) {
				logger.log(Level.SEVERE, Messages.getString("ClockClient.ExceptionRetrievingCSDescriptions"), ex);
			}
			else {
				logger.log(Level.WARNING, Messages.getString("ClockClient.ExceptionRetrievingCSDescriptions"), ex);
			}
		}
		// if no factory provided a server, throw new
		// ClockClientException
		if (clockServer == null) {
			throw new ClockClientException(Messages.getString("ClockClient.ExceptionConnectingCSF"));
		}
		return clockServer;
	}

	/**
	 * Uses the same first-success strategy as connectToServer, but returns the factory's whole
	 * description list. It throws only when at least one exception occurred. An empty URL list, or
	 * factories that all return null without failing, yields null.
	 */
	private List<ClockServerDescription> fetchDescriptions() throws ClockClientException {
		List<ClockServerDescription> descriptions = null;
		List<Exception> eList = new ArrayList<Exception>();

		for (final String factoryUrl : this.factoryUrls) {
			try {
				IClockServerFactory factory = (IClockServerFactory) Naming.lookup(factoryUrl);
				descriptions = factory.getClockServerDescription();
			}
			catch (AccessException ex) {
				eList.add(ex);
				descriptions = null;
			}
			catch (RemoteException ex) {
				eList.add(ex);
				descriptions = null;
			}
			catch (NotBoundException ex) {
				eList.add(ex);
				descriptions = null;
			}
			catch (MalformedURLException ex) {
				eList.add(ex);
				descriptions = null;
			}
			if (descriptions != null) {
				break;
			}
		}

		// log all exceptions

		for (final Exception ex : eList) {
			if (descriptions == null) {
				logger.log(Level.SEVERE, Messages.getString("ClockClient.ExceptionRetrievingCSDescriptions"), ex);
			}
			else {
				logger.log(Level.WARNING, Messages.getString("ClockClient.ExceptionRetrievingCSDescriptions"), ex);
			}
		}
		// if we couldn't fetch a single description, throw new
		// ClockClientException
		if (descriptions == null && eList.size() > 0) {
			throw new ClockClientException(Messages.getString("ClockClient.ExceptionConnectingCSF"));
		}
		return descriptions;
	}

	// *************
	// IClockListener-related
	// *************

	/**
	 * Notifies this listener about recent time events from the clock server
	 * connected
	 * 
	 * @param clockEvent2
	 *            used by {@link IClockListener}
	 */
	@Override
	public void updateClock(ClockEvent2 clockEvent2) throws RemoteException {
		this.setClockEvent(clockEvent2);
	}

	/**
	 * Notifies this entity about messages of relevance belonging to the clock
	 * server connected
	 * 
	 * @param message
	 *            used by {@link IClockListener}
	 */
	@Override
	public void updateMessage(StatusMessage message) throws RemoteException {
		this.setMessage(message);
	}

	/**
	 * Last event held by the model, either pulled during a switch or pushed by the server; null
	 * until the first one arrives.
	 */
	private ClockEvent2 clockEvent;

	public ClockEvent2 getClockEvent() {
		return clockEvent;
	}

	/**
	 * The check is by reference: the same object delivered twice fires once, while an equal but
	 * new object fires again, and so does null after a non-null value.
	 */
	protected void setClockEvent(ClockEvent2 newValue) {
		if (this.clockEvent != newValue) {
			this.clockEvent = newValue;
			fireClockEvent(this.clockEvent);
		}
	}

	private StatusMessage message;

	public StatusMessage getMessage() {
		return message;
	}

	/**
	 * Uses the same reference-based change check as setClockEvent.
	 */
	protected void setMessage(StatusMessage newValue) {
		if (this.message != newValue) {
			this.message = newValue;
			this.fireMessage(this.message);

		}
	}

	/**
	 * Heartbeat errors become an error message only while a server is selected.
	 */
	@Override
	public void onException(ExceptionEvent event) {
		if (clockServer != null) {
			setMessage(new StatusMessage(Messages.getString("ClockClient.heartbeatException"), StatusMessage.LEVEL_ERROR));
		}

	}

	/**
	 * Latches an outage so that each outage produces one broken-connection message and one
	 * recovery message; it is reset whenever a new heartbeat subscriber is set up.
	 */
	private boolean connectionBroken = false;

	/**
	 * Example: lost, lost, checked yields one broken-connection error followed by one
	 * established-connection info.
	 */
	@Override
	public void onLost(StateEvent lostEvent) {
		if (clockServer != null) {
			if (connectionBroken == false) {
				connectionBroken = true;
				setMessage(new StatusMessage(Messages.getString("ClockClient.brokenConnection"), StatusMessage.LEVEL_ERROR));
			}

		}
	}

	/**
	 * Recovery is reported from onChecked instead, driven by connectionBroken.
	 */
	@Override
	public void onRecovered(StateEvent recoveryEvent) {
		// nothing to do
	}

	@Override
	public void onChecked(StateEvent checkEvent) {
		if (clockServer != null) {
			if (connectionBroken == true) {
				connectionBroken = false;
				setMessage(new StatusMessage(Messages.getString("ClockClient.establishedConnection"), StatusMessage.LEVEL_INFO));
			}
		}
	}

	@Override
	public void onStarted(EventObject arg0) {
		// nothing to do
	}

	@Override
	public void onStopped(EventObject arg0) {
		// nothing to do
	}
}
