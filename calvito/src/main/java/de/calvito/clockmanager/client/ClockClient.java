/*
 * Client side of the clock service. It is exported over RMI, receives clock events and messages
 * from one chosen clock server and passes them on to local ClockClientListener objects.
 * setServerDescription detaches from the current server and looks the new one up through the
 * configured factory URLs in order. It then pulls the server's current event and message,
 * registers itself as listener and attaches a heartbeat subscriber to the server's publisher.
 * Heartbeat timeouts and recoveries become error and info messages, and connectionBroken keeps
 * each outage and each recovery to one report.
 */
package de.calvito.clockmanager.client;

import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.IClockServerFactory;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.heartbeat.HeartbeatSubscriber;
import de.calvito.clockmanager.heartbeat.HeartbeatSubscriberErrorEvent;
import de.calvito.clockmanager.heartbeat.HeartbeatSubscriberEvent;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.IHeartbeatSubscriber;
import de.calvito.clockmanager.heartbeat.IHeartbeatSubscriberListener;

import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClockClient extends UnicastRemoteObject implements IClockListener,
		IHeartbeatSubscriberListener {

	private static final long serialVersionUID = 4935124891058999130L;

	/**
	 * Package-private; null while no server is selected, which also keeps the heartbeat callbacks
	 * silent.
	 */
	IClockServer clockServer;

	private ServerDescription serverDescription = null;

	private List clientListeners;

	/**
	 * Factory URLs in configuration order; both lookups try them first to last.
	 */
	private List serverFactoryUrls = null;

	private Logger logger;

	private ClockMessage clockMessage;

	private IClockEvent clockEvent;

	private IHeartbeatSubscriber heartbeatSubscriber;

	/**
	 * True between a reported timeout and the next recovery, so repeated timeouts produce one
	 * message.
	 */
	private boolean connectionBroken = false;

	public ClockClient(String[] serverUrls) throws RemoteException {
		super();
		logger = Logger.getLogger(getClass().getCanonicalName().toString());
		// Listeners may change while an RMI thread delivers an update to them.
		clientListeners = new CopyOnWriteArrayList();
		// Arrays.asList gives a fixed-size list backed by the caller's array.
		this.serverFactoryUrls = Arrays.asList(serverUrls);
	}

	public void setServerDescription(ServerDescription description)
			throws ClockClientConnectionException {
		// Reference comparison: selecting the current description object again does nothing. After
		// a failed selection the field is null, so the same object can be tried again.
		if (this.serverDescription != description) {
			// Cleared first, so that a lookup failure below leaves the client with no selection.
			this.serverDescription = null;
			if (this.clockServer != null) {
				try {
					// The old server is detached in two steps, and each RemoteException is only
					// logged, so an unreachable old server does not block the switch.
					clockServer.getHeartbeatPublisher()
							.removeHeartbeatSubscriber(heartbeatSubscriber);
				} catch (RemoteException e1) {
					logger
							.log(
									Level.WARNING,
									ClockClientMessages
											.getMessage("ClockClient.ExceptionWhileRemovingHeartbeatSubscriber"),
									e1);
				}
				try {
					clockServer.removeClockListener(this);
				} catch (RemoteException e) {
					logger
							.log(
									Level.WARNING,
									ClockClientMessages
											.getMessage("ClockClient.ExceptionWhileRemovingClockClient"),
									e);
				} finally {
					// Cleared whether or not the removal worked, so onError and onTimeout stay
					// silent until a new server is set.
					this.clockServer = null;
				}
			}

			IClockServer clockServer = null;
			if (description != null) {
				// Throws ClockClientConnectionException when no factory yields the server; both
				// fields are then null and listeners are not told of any change.
				clockServer = lookupClockServer(description);
			}
			this.clockServer = clockServer;
			this.serverDescription = description;
			// Listeners learn of the new description, or of null, before the new server's event
			// and message arrive.
			notifyServerChanged(this.serverDescription);
			if (clockServer != null) {
				try {
					setClockEvent(clockServer.getClockServerEvent());
					setClockMessage(clockServer.getClockServerMessage());
				} catch (RemoteException e) {
					String message = ClockClientMessages
							.getMessage("ClockClient.ExceptionRetrievingEvents");
					logger.log(Level.WARNING, message, e);
					setClockMessage(new ClockMessage(ClockClientMessages
							.getMessage("ClockClient.ExceptionRetrievingEvents"),
							ClockMessage.TYPE_WARNING));
				}

				try {
					// Failing to register as listener aborts with an exception and lets go of the
					// server and its description.
					clockServer.addClockListener(this);
				} catch (RemoteException e) {
					this.clockServer = null;
					this.serverDescription = null;
					throw new ClockClientConnectionException(ClockClientMessages
							.getMessage("ClockClient.ExceptionConnecting"), e);
				}

				try {
					// The old subscriber loses this listener before a new one is made, so the
					// previous server's heartbeat no longer reaches this client.
					if (heartbeatSubscriber != null) {
						heartbeatSubscriber.removeListener(this);
						heartbeatSubscriber = null;
					}
					// An outage of the previous server says nothing about this one.
					connectionBroken = false;
					IHeartbeatPublisher publisher = clockServer
							.getHeartbeatPublisher();
					heartbeatSubscriber = new HeartbeatSubscriber(publisher);
					heartbeatSubscriber.addListener(this);
				} catch (RemoteException e) {
					logger
							.log(
									Level.WARNING,
									ClockClientMessages
											.getMessage("ClockClient.exceptionAddingHeartbeatSubscriber"),
									e);
				}
			}
		}
	}

	public void addClientListener(ClockClientListener clientListener) {
		clientListeners.add(clientListener);
	}

	public void removeClientListener(ClockClientListener clientListener) {
		clientListeners.remove(clientListener);
	}

	/**
	 * Only unregisters from the server; clockServer, the description and the heartbeat subscriber
	 * keep their values.
	 */
	public void disconnect() {
		if (clockServer != null) {
			try {
				clockServer.removeClockListener(this);
			} catch (RemoteException e) {
				logger
						.log(
								Level.WARNING,
								ClockClientMessages
										.getMessage("ClockClient.ExceptionWhileRemovingClockClient"),
								e);
			}
		}
	}

	/**
	 * Asks the factories in order and returns the first non-null description list.
	 */
	public List getClockServerDescriptions() throws ClockClientConnectionException {
		return fetchServerDescriptions();
	}

	protected void notifyClockMessage(ClockMessage message) {
		for (Iterator iterator = clientListeners.iterator(); iterator.hasNext();) {
			ClockClientListener clientListener = (ClockClientListener) iterator
					.next();
			clientListener.onClockMessage(message);
		}
	}

	protected void notifyClockEvent(IClockEvent clockEvent) {
		for (Iterator iterator = clientListeners.iterator(); iterator.hasNext();) {
			ClockClientListener clientListener = (ClockClientListener) iterator
					.next();
			clientListener.onClockEvent(clockEvent);
		}
	}

	protected void notifyServerChanged(ServerDescription serverDescription) {
		for (Iterator iterator = clientListeners.iterator(); iterator.hasNext();) {
			ClockClientListener clientListener = (ClockClientListener) iterator
					.next();
			clientListener.onServerDescriptionChanged(serverDescription);
		}
	}

	private IClockServer lookupClockServer(ServerDescription serverDescription)
			throws ClockClientConnectionException {
		// check whether we got a serverDescription at all.
		if (serverDescription == null) {
			return null;
		}
		// declare the server and a List of exceptions that might occur during
		// the lookup.
		IClockServer server = null;
		ArrayList exceptions = new ArrayList();
		// look through all factory-urls and stop at the first one, that works.
		for (Iterator iterator = serverFactoryUrls.iterator(); iterator
				.hasNext();) {
			String url = (String) iterator.next();
			try {
				Remote r = Naming.lookup(url);
				IClockServerFactory serverFactory = (IClockServerFactory) r;
				// A factory that answers with null, e.g. because the name is bound to something
				// other than an IClockServer, makes the loop try the next URL.
				server = serverFactory.getClockServer(serverDescription
						.getName());
			} catch (AccessException e) {
				exceptions.add(e);
				server = null;
			} catch (RemoteException e) {
				exceptions.add(e);
				server = null;
			} catch (NotBoundException e) {
				exceptions.add(e);
				server = null;
			} catch (MalformedURLException e) {
				exceptions.add(e);
				server = null;
			}
			// break if we got a server.
			if (server != null) {
				break;
			}
		}

		// Failures are logged only after the loop: at SEVERE when no URL produced a server, at
		// WARNING when a later URL succeeded after earlier ones failed.
		for (Iterator iterator = exceptions.iterator(); iterator.hasNext();) {
			Exception exception = (Exception) iterator.next();
			logger
					.log(
							server == null ? Level.SEVERE : Level.WARNING,
							ClockClientMessages
									.getMessage("ClockClient.ExceptionRetrievingCSDescriptions"),
							exception);
		}

		// With an empty URL list nothing is collected but the server is still null, so this throws
		// as well.
		if (server == null) {
			throw new ClockClientConnectionException(ClockClientMessages
					.getMessage("ClockClient.ExceptionConnectingCSF"));
		} else {
			return server;
		}
	}

	/**
	 * Same fallback as lookupClockServer, but it stops at the first non-null description list.
	 */
	private List fetchServerDescriptions() throws ClockClientConnectionException {
		List descriptions = null;
		ArrayList exceptions = new ArrayList();
		for (Iterator iterator = serverFactoryUrls.iterator(); iterator
				.hasNext();) {
			String url = (String) iterator.next();
			try {
				Remote r = Naming.lookup(url);
				IClockServerFactory serverFactory = (IClockServerFactory) r;
				descriptions = serverFactory.getClockServerDescription();
			} catch (AccessException e) {
				exceptions.add(e);
				descriptions = null;
			} catch (RemoteException e) {
				exceptions.add(e);
				descriptions = null;
			} catch (NotBoundException e) {
				exceptions.add(e);
				descriptions = null;
			} catch (MalformedURLException e) {
				exceptions.add(e);
				descriptions = null;
			}
			if (descriptions != null) {
				break;
			}
		}

		for (Iterator iterator = exceptions.iterator(); iterator.hasNext();) {
			Exception exception = (Exception) iterator.next();
			logger
					.log(
							descriptions == null ? Level.SEVERE
									: Level.WARNING,
							ClockClientMessages
									.getMessage("ClockClient.ExceptionRetrievingCSDescriptions"),
							exception);
		}

		// Unlike the server lookup, a null result with no recorded failure is returned as null
		// instead of throwing, e.g. with an empty URL list or with factories whose lists are still
		// null.
		if (descriptions == null && exceptions.size() > 0) {
			throw new ClockClientConnectionException(ClockClientMessages
					.getMessage("ClockClient.ExceptionConnectingCSF"));
		} else {
			return descriptions;
		}
	}

	/**
	 * Called by the server over RMI; setClockEvent passes on only a changed reference.
	 */
	public void updateClock(IClockEvent clockEvent) throws RemoteException {
		setClockEvent(clockEvent);
	}

	public void updateMessage(ClockMessage message) throws RemoteException {
		setClockMessage(message);
	}

	/**
	 * @return Returns the clockEvent.
	 */
	public IClockEvent getClockEvent() {
		return clockEvent;
	}

	/*
	 * @param clockEvent The clockEvent to set.
	 */
	protected void setClockEvent(IClockEvent clockEvent) {
		if (this.clockEvent != clockEvent) {
			this.clockEvent = clockEvent;
			notifyClockEvent(this.clockEvent);
		}
	}

	/**
	 * @return Returns the clockMessage.
	 */
	public ClockMessage getClockMessage() {
		return clockMessage;
	}

	/*
	 * @param clockMessage The clockMessage to set.
	 */
	protected void setClockMessage(ClockMessage clockMessage) {
		if (this.clockMessage != clockMessage) {
			this.clockMessage = clockMessage;
			notifyClockMessage(this.clockMessage);
		}
	}

	/**
	 * Each heartbeat error produces a new message object and so always reaches listeners, unlike
	 * timeouts, which are reported once per outage.
	 */
	public void onError(HeartbeatSubscriberErrorEvent event) {
		if (clockServer != null) {
			setClockMessage(new ClockMessage(ClockClientMessages
					.getMessage("ClockClient.heartbeatException"),
					ClockMessage.TYPE_ERROR));
		}
	}

	/**
	 * Only the first timeout of an outage is reported; later ones are absorbed until onRecovered
	 * resets the flag. E.g. timeout, timeout, recovery yields one error message and then one info
	 * message.
	 */
	public void onTimeout(HeartbeatSubscriberEvent event) {
		if (clockServer != null && !connectionBroken) {
			connectionBroken = true;
			setClockMessage(new ClockMessage(ClockClientMessages
					.getMessage("ClockClient.brokenConnection"),
					ClockMessage.TYPE_ERROR));
		}
	}

	public void onHeartbeat(HeartbeatSubscriberEvent event) {
	}

	/**
	 * Reports only after a reported timeout; a recovery without a preceding outage stays silent.
	 */
	public void onRecovered(HeartbeatSubscriberEvent event) {
		if (clockServer != null && connectionBroken) {
			connectionBroken = false;
			setClockMessage(new ClockMessage(ClockClientMessages
					.getMessage("ClockClient.establishedConnection"),
					ClockMessage.TYPE_INFO));
		}
	}

	public void onStarted(EventObject event) {
	}

	public void onStopped(EventObject event) {
	}
}
