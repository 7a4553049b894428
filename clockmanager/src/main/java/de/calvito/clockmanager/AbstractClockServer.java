package de.calvito.clockmanager;

import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.heartbeat.FailureEvent;
import de.calvito.clockmanager.heartbeat.HeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.HeartbeatSource;
import de.calvito.clockmanager.heartbeat.PublisherListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base implementation of a {@link IClockServer} implementing some of
 * the functionality, which is commonly named. Provides a proxy for
 * time-observation.
 */
public abstract class AbstractClockServer extends UnicastRemoteObject implements
		IClockServer, HeartbeatSource, PublisherListener, Unreferenced {

	private static final long serialVersionUID = 8082496779532975493L;

	private List<IClockListener> listener;

	private Logger logger = Logger.getLogger(AbstractClockServer.class
			.getCanonicalName().toString());

	/**
	 * The newest {@link ClockEvent2}.
	 */
	private ClockEvent2 clockServerEvent;
	/**
	 * The newest message.
	 */
	private StatusMessage clockServerMessage;

	HeartbeatPublisher heartbeatPublisher;

	/**
	 * The no-argument UnicastRemoteObject constructor exports this object for RMI, so the
	 * constructor can fail with RemoteException.
	 */
	public AbstractClockServer() throws RemoteException {
		super();
		listener = new ArrayList<IClockListener>();
	}

	/**
	 * Informs every registered client of an {@link ClockEvent2}. If an
	 * {@link RemoteException} occurs, the client is marked invalid and removed
	 * afterwards.
	 * 
	 * @param e
	 *            event
	 */
	protected void fireUpdateClock(ClockEvent2 e) {
		// Failed clients are collected and removed after the loop, because removing from the list
		// while iterating it would throw ConcurrentModificationException.
		List<IClockListener> toRemove = new ArrayList<IClockListener>();
		synchronized (listener) {
			for (IClockListener l : listener) {
				try {
					l.updateClock(e);
				} catch (RemoteException e1) {
					logger.log(Level.WARNING, Messages
							.getMessage("AbstractClockServer.remoteException"),
							e1);
					toRemove.add(l);
				}
			}
		}
		// Dropping failed clients can empty the list, which then triggers shutdown() through
		// removeClockListener.
		removeClockListener(toRemove);
	}

	/**
	 * Informs every registered client to an updated {@link StatusMessage}.
	 * A {@link RemoteException} is logged; the client is not removed.
	 * 
	 * @param e
	 *            the message
	 */
	protected void fireUpdateMessage(StatusMessage e) {
		// Unlike fireUpdateClock, a client that fails here stays registered.
		synchronized (listener) {
			for (IClockListener l : listener) {
				try {
					l.updateMessage(e);
				} catch (RemoteException e1) {
					logger.log(Level.WARNING, Messages
							.getMessage("AbstractClockServer.remoteException"),
							e1);

				}
			}
		}
	}

	/**
	 * Invoked when the server is not referenced anymore.
	 */
	@Override
	public void unreferenced() {
		// Acts only while clients are still registered. The list is replaced by an empty one and
		// shutdown() runs once.
		if (listener.size() > 0) {
			logger.log(Level.WARNING, Messages
					.getMessage("AbstractClockServer.unreferenced"));
			listener = new ArrayList<IClockListener>();
			shutdown();
		}
	}

	/**
	 * Convenience method to remove a list of listeners.
	 * 
	 * @param listenerList
	 *            a list of listeners to remove
	 */
	private void removeClockListener(List<IClockListener> listenerList) {
		if (listenerList != null) {
			for (IClockListener l : listenerList) {
				removeClockListener(l);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * {@link #shutdown()} is called after the last listener is removed.
	 */
	@Override
	public void removeClockListener(IClockListener listener) {
		// On an empty list nothing happens, so shutdown() is not called a second time.
		if (this.listener.size() > 0) {
			synchronized (this.listener) {
				this.listener.remove(listener);
			}
			if (this.listener.size() == 0) {
				shutdown();
			}
		}
	}

	/**
	 * Adds the listener. Invokes {@link #startup()} before the first listener
	 * is added to the list.
	 */
	@Override
	public void addClockListener(IClockListener listener) {
		boolean first;
		synchronized (this.listener) {
			this.listener.add(listener);
			first = this.listener.size() == 1;
		}
		// startup() runs only when the count goes from zero to one. The ArrayList accepts the same
		// listener twice, and each copy counts.
		if (first) {
			startup();
		}
	}

	@Override
	public StatusMessage getClockServerMessage() throws RemoteException {
		return clockServerMessage;
	}

	@Override
	public ClockEvent2 getClockServerEvent() {
		return clockServerEvent;
	}

	/**
	 * Informs the subclass, that the first listener registered.
	 */
	protected abstract void startup();

	/**
	 * Informs the subclasses that the last listener unregistered.
	 */
	protected abstract void shutdown();

	/**
	 * Sets the most recent {@link ClockEvent2}.
	 * 
	 * @param clockServerEvent
	 *            the clockServerEvent to set
	 */
	protected void setClockServerEvent(ClockEvent2 clockServerEvent) {
		// Compared by reference, so an equal but new event object still fires, and setting null
		// fires null to every client.
		if (this.clockServerEvent != clockServerEvent) {
			this.clockServerEvent = clockServerEvent;
			fireUpdateClock(this.clockServerEvent);
		}
	}

	/**
	 * @param clockServerMessage
	 *            the clockServerMessage to set
	 */
	protected void setClockServerMessage(StatusMessage clockServerMessage) {
		if (this.clockServerMessage != clockServerMessage) {
			this.clockServerMessage = clockServerMessage;
			fireUpdateMessage(this.clockServerMessage);
		}
	}

	/**
	 * Returns true: servers implementing this method send a heartbeat.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean sendHeartbeat() {
		return true;
	}

	/**
	 * Returns the heartbeat publisher belonging to this server, creating it on
	 * first use.
	 * 
	 * @see HeartbeatPublisher
	 */
	@Override
	public IHeartbeatPublisher getHeartbeatPublisher() throws RemoteException {
		// Created lazily. The server registers itself so that notifyPublisherStop can clear this
		// field.
		if (heartbeatPublisher == null) {
			heartbeatPublisher = new HeartbeatPublisher(this);
			heartbeatPublisher.addListener(this);
		}
		return heartbeatPublisher;
	}

	@Override
	public void notifyPublisherException(FailureEvent e) {

	}

	@Override
	public void notifyPublisherSent(EventObject e) {

	}

	@Override
	public void notifyPublisherStart(EventObject e) {

	}

	@Override
	public void notifyPublisherStop(EventObject e) {
		// Clearing the reference lets the next getHeartbeatPublisher call build a fresh publisher.
		heartbeatPublisher = null;
	}

	@Override
	protected void finalize() throws Throwable {
		if (heartbeatPublisher != null) {
			heartbeatPublisher.stop();
		}
		heartbeatPublisher = null;
		super.finalize();
	}

}
