/*
 * Base for RMI-exported clock servers that push clock events and text messages to remote
 * listeners. Subclasses publish through setClockEvent and setClockMessage, which forward a new
 * reference to each registered listener. A listener whose updateClock call throws RemoteException
 * is dropped afterwards; a failure in updateMessage is only logged. The hooks onListenersAdded and
 * onListenersRemoved fire when the list goes from empty to one entry, and from some entries to
 * none, which includes RMI reporting the object unreferenced. A heartbeat publisher is built on
 * first request and forgotten again once it reports that it stopped.
 */
package de.calvito.clockmanager;

import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.heartbeat.HeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.HeartbeatPublisherErrorEvent;
import de.calvito.clockmanager.heartbeat.IHeartbeatGate;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisher;
import de.calvito.clockmanager.heartbeat.IHeartbeatPublisherListener;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractClockServer extends
        UnicastRemoteObject implements IClockServer, Unreferenced, IHeartbeatGate, IHeartbeatPublisherListener {

    private static final long serialVersionUID = 8082496779532975493L;

    /**
     * Raw list of IClockListener; iteration and changes synchronize on the list object itself.
     */
    private List clockListeners;

    private Logger logger = Logger
            .getLogger(AbstractClockServer.class.getCanonicalName().toString());

    private IClockEvent clockEvent;

    private ClockMessage clockMessage;


    /**
     * Package-private and created by getHeartbeatPublisher; null until first requested and again
     * after onStopped.
     */
    HeartbeatPublisher heartbeatPublisher;

    public AbstractClockServer() throws RemoteException {
        clockListeners = new ArrayList();
    }

    protected void notifyClockEvent(IClockEvent clockEvent) {
        // Failed listeners are collected and removed only after the loop, because removing from
        // the list while iterating it would break the iterator.
        List failedListeners = new ArrayList();
        synchronized (clockListeners) {
            for (Iterator iterator = clockListeners.iterator(); iterator
                    .hasNext();) {
                IClockListener clockListener = (IClockListener) iterator
                        .next();
                try {
                    clockListener.updateClock(clockEvent);
                } catch (RemoteException e) {
                    logger.log(Level.WARNING, ClockManagerMessages
                            .getMessage("AbstractClockServer.remoteException"),
                            e);
                    failedListeners.add(clockListener);
                }
            }
        }
        // Runs outside the lock and goes through removeClockListener, so dropping the last
        // listener this way also triggers onListenersRemoved.
        removeListeners(failedListeners);
    }

    /**
     * Unlike notifyClockEvent, a listener that fails here stays registered.
     */
    protected void notifyClockMessage(ClockMessage message) {
        synchronized (clockListeners) {
            for (Iterator iterator = clockListeners.iterator(); iterator
                    .hasNext();) {
                IClockListener clockListener = (IClockListener) iterator
                        .next();
                try {
                    clockListener.updateMessage(message);
                } catch (RemoteException e) {
                    logger.log(Level.WARNING, ClockManagerMessages
                            .getMessage("AbstractClockServer.remoteException"),
                            e);
                }
            }
        }
    }

    /**
     * Called by RMI once no client holds a remote reference. Any listeners still listed are taken
     * as gone, so the list is replaced by an empty one and onListenersRemoved fires. With an
     * already empty list nothing happens, so the hook does not fire a second time after the last
     * removal.
     */
    public void unreferenced() {
        if (clockListeners.size() > 0) {
            logger
                    .log(
                            Level.WARNING,
                            ClockManagerMessages
                                    .getMessage("AbstractClockServer.unreferenced"));
            clockListeners = new ArrayList();
            onListenersRemoved();
        }
    }

    private void removeListeners(List listeners) {
        if (listeners != null) {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                IClockListener listener = (IClockListener) iterator.next();
                removeClockListener(listener);
            }
        }
    }

    public void removeClockListener(IClockListener clockListener) {
        // On an empty list this returns at once, so it never triggers onListenersRemoved there.
        if (clockListeners.size() > 0) {
            synchronized (clockListeners) {
                clockListeners.remove(clockListener);
            }
            // The hook fires only when this removal left the list empty.
            if (clockListeners.size() == 0) {
                onListenersRemoved();
            }
        }
    }

    public void addClockListener(IClockListener clockListener) {
        boolean first;
        synchronized (clockListeners) {
            clockListeners.add(clockListener);
            // The size is read inside the lock so that only one caller sees the step from empty to
            // one entry; the hook itself runs outside the lock. Adding the same listener twice
            // gives a size of 2 and no second hook.
            first = clockListeners.size() == 1;
        }
        if (first) {
            onListenersAdded();
        }
    }

    public ClockMessage getClockServerMessage() throws RemoteException{
        return clockMessage;
    }

    public IClockEvent getClockServerEvent() {
        return clockEvent;
    }

    /**
     * Called by <code>AbstractClockServer</code> when the first client is
     * added.
     */
    protected abstract void onListenersAdded();

    /**
     * Called by <code>AbstractClockServer</code> when the last client is
     * removed/disappeares.
     */
    protected abstract void onListenersRemoved();

    protected void setClockEvent(IClockEvent clockEvent) {
        // Compared by reference: passing the same object again sends nothing, while an equal but
        // new object is sent to every listener.
        if (this.clockEvent != clockEvent) {
            this.clockEvent = clockEvent;
            notifyClockEvent(this.clockEvent);
        }
    }

    protected void setClockMessage(ClockMessage message) {
        if (this.clockMessage != message) {
            this.clockMessage = message;
            notifyClockMessage(this.clockMessage);
        }
    }

    /**
     * Always returns true for the IHeartbeatGate role this object plays for its
     * HeartbeatPublisher.
     */
    public boolean isEnabled() {
        return true;
    }

    public IHeartbeatPublisher getHeartbeatPublisher() throws RemoteException {
        // Built with this server as gate and as listener, so that onStopped can clear the field
        // and the next call builds a fresh publisher.
        if (heartbeatPublisher == null) {
            heartbeatPublisher = new HeartbeatPublisher(this);
            heartbeatPublisher.addListener(this);
        }
        return heartbeatPublisher;
    }

    /**
     * Publisher errors and heartbeats are ignored; only onStopped changes state.
     */
    public void onError(HeartbeatPublisherErrorEvent e) {
    }

    public void onHeartbeat(EventObject e) {
    }

    public void onStarted(EventObject e) {
    }

    public void onStopped(EventObject e) {
        heartbeatPublisher = null;
    }

    protected void finalize() throws Throwable {
        // Stops a publisher that is still present when the server is garbage collected.
        heartbeatPublisher.stopHeartbeat();
        heartbeatPublisher = null;
        super.finalize();
    }

}
