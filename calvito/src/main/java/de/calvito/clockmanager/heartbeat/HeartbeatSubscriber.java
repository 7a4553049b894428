/*
 * Receives numbered heartbeats from a remote publisher and watches for gaps between them. The
 * constructor registers with the publisher, reads its period and starts a watchdog thread that
 * calls checkTimeout every two periods, while notifyHeartbeat records each newer beat. The two run
 * on different threads and share lastHeartbeat, lastHeartbeatTime and state under this object's
 * lock. Listeners hear about heartbeats, timeouts and recoveries. When RMI reports that no remote
 * references remain, the watchdog is stopped.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class HeartbeatSubscriber extends UnicastRemoteObject implements IHeartbeatSubscriber,
        Unreferenced
{
	private static final long serialVersionUID = -668296490390569029L;
	private List listeners;
    int state;
    Heartbeat lastHeartbeat;
    /**
     * Stays -1 until the first heartbeat is accepted; checkTimeout does not read it while
     * lastHeartbeat is null.
     */
    long lastHeartbeatTime = -1;
    long period;
    HeartbeatSubscriberThread heartbeatThread;
    
    public static final int STATE_INITIAL = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_TIMED_OUT = 2;
    public static final int STATE_STOPPED = 3;
    
    public HeartbeatSubscriber(IHeartbeatPublisher publisher)
            throws RemoteException
    {
        super();
        state = STATE_INITIAL;
        listeners = new ArrayList();
        state = STATE_CONNECTED;
        fireStarted(new EventObject(this));
        // Registration comes first. If it throws, for example because the publisher is stopped,
        // the constructor fails before any watchdog thread exists.
        publisher.addHeartbeatSubscriber(this);
        period = publisher.getPeriod();
        // The watchdog interval is twice the period, so a 10000 ms period gives a check every
        // 20000 ms.
        heartbeatThread = new HeartbeatSubscriberThread(this, period*2);
        heartbeatThread.start();
    }
    
    /**
     * Reached only through unreferenced. The watchdog may still finish its current wait and run
     * one more check before it ends.
     */
    private void stop()
    {
        if (heartbeatThread != null)
        {
            heartbeatThread.requestStop();
            heartbeatThread = null;
        }
        state = STATE_STOPPED;
        fireStopped(new EventObject(this));
    }

    public synchronized void notifyHeartbeat(Heartbeat hb)
    {
        // When the subscriber has timed out, checkTimeout runs first and fires onRecovered, so
        // listeners hear of the recovery before this heartbeat. The lock is reentrant, so this
        // nested synchronized call does not block.
        if (lastHeartbeat == null || lastHeartbeat.getNumber() < hb.getNumber())
        {  // ignoriere ggf. ein Heartbeat mit aelteren oder selber Nummer
            lastHeartbeat = hb;
            lastHeartbeatTime = System.currentTimeMillis();
            if (state == STATE_TIMED_OUT)
                checkTimeout();
            fireHeartbeat(new HeartbeatSubscriberEvent(this));
        }

    }

 
    // Synchronized with notifyHeartbeat, which runs on an RMI thread beside the timer.
    public synchronized void checkTimeout()
    {
        // Having no heartbeat yet counts as a timeout. With a 10000 ms period, a last beat 20001
        // ms ago times out, while one 20000 ms ago still counts as connected. While the beat stays
        // stale, onTimeout fires on every check and not only when the state changes.
        if (lastHeartbeat == null || ((System.currentTimeMillis()
            - lastHeartbeatTime) > (period * 2)))
        {
            state = STATE_TIMED_OUT;
            fireTimeout(new HeartbeatSubscriberEvent(this));
        }
        else
        {
            // Recovery is signalled only when leaving the timed-out state; a subscriber that is
            // already connected stays silent.
            if (state == STATE_TIMED_OUT)
            {
                state = STATE_CONNECTED;
                fireRecovered(new HeartbeatSubscriberEvent(this));
            }
            
        }
    }

    public void addListener(IHeartbeatSubscriberListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(IHeartbeatSubscriberListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * A listener that throws passes the exception to the caller, and the remaining listeners are
     * skipped.
     */
    protected void fireStarted(EventObject e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onStarted(e);
        }
    }

    protected void fireStopped(EventObject e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onStopped(e);
        }
    }

    protected void fireHeartbeat(HeartbeatSubscriberEvent e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onHeartbeat(e);
        }
    }

    protected void fireTimeout(HeartbeatSubscriberEvent e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onTimeout(e);
        }
    }

    protected void fireRecovered(HeartbeatSubscriberEvent e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onRecovered(e);
        }
    }

    protected void fireError(HeartbeatSubscriberErrorEvent e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatSubscriberListener listener = (IHeartbeatSubscriberListener) i.next();
            listener.onError(e);
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * RMI calls this once no remote client holds a reference; it ends the watchdog and reports the
     * stop.
     */
    public void unreferenced()
    {
        stop();
    }
}
