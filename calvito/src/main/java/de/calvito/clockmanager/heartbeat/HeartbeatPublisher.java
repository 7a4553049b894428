/*
 * Sends numbered heartbeats over RMI to registered subscribers at a fixed period, but only while a
 * gate allows it. Adding the first subscriber to an idle publisher starts a background thread that
 * calls sendHeartbeat once per period. stopHeartbeat ends that thread, notifies listeners and
 * drops the gate, and from then on the publisher refuses new subscribers. The state moves from
 * idle to running to stopped, and no code moves it back. Local listeners hear about start, stop
 * and delivery errors, and a failing subscriber is reported to them rather than thrown.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeartbeatPublisher extends UnicastRemoteObject implements IHeartbeatPublisher,
    Unreferenced
{

	private static final long serialVersionUID = 9079949386388837252L;

	/**
	 * Local listeners, called in registration order on whichever thread fires the event.
	 */
	private List listeners;
    private List subscribers;
    private long period = 10000; // standardwert 10000 ms
    private IHeartbeatGate dependency;
    private int state;
    /**
     * Number for the next heartbeat. It starts at 0 and grows by one for each heartbeat actually
     * sent, and subscribers use it to drop stale or repeated beats.
     */
    private int beatCount = 0;
    
    private HeartbeatThread heartbeatThread;

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;
    
    public HeartbeatPublisher(IHeartbeatGate dependency) throws RemoteException
    {
    	this(dependency, -1); // default timeout wird über konstruktor mit -1 angegeben.
    }
    
    /**
     * Only -1 keeps the default period of 10000 ms. Any other value, even 0 or a negative one,
     * becomes the period, and with a period of 0 or less the thread never waits between beats.
     */
    public HeartbeatPublisher(IHeartbeatGate dependency, long timeout) throws RemoteException
    {
    	if (timeout != -1)
    		this.period = timeout;
        
        this.dependency = dependency;
        state = STATE_IDLE;
        
        listeners = new ArrayList();
        // Subscribers come and go over RMI while the heartbeat thread iterates the list.
        subscribers = new CopyOnWriteArrayList();
    }

    /**
     * Called only from addHeartbeatSubscriber while the state is idle, and nothing resets the
     * state to idle. The thread is therefore started once, which matters because a second start on
     * the same Thread throws IllegalThreadStateException.
     */
    private void startHeartbeat()
    {
        state = STATE_RUNNING;
        if (heartbeatThread == null)
        {
	        heartbeatThread = new HeartbeatThread();
        }
        heartbeatThread.start();
        fireStarted(new EventObject(this));
    }
    
    /**
     * The thread sees the stop flag only after its current wait ends, so it may run up to one more
     * period. Clearing the gate after fireStopped makes any send in that time do nothing.
     */
    public void stopHeartbeat()
    {
	    state = STATE_STOPPED;
	    if (heartbeatThread != null)
        {
	        heartbeatThread.requestStop();
	        heartbeatThread = null;
        }

	    fireStopped(new EventObject(this));
	    dependency = null;
    }

    public void addHeartbeatSubscriber(IHeartbeatSubscriber subscriber)
    {
        // A stopped publisher refuses the subscriber before it is added.
        if (state == STATE_STOPPED)
            throw new IllegalStateException(HeartbeatMessages
                .getMessage("HeartbeatPublisher.illigalStateStopped"));
        subscribers.add(subscriber);
        // After the add the size check always holds, so the first subscriber on an idle publisher
        // starts the beat and later subscribers just join.
        if (subscribers.size() > 0 && state == STATE_IDLE)
            startHeartbeat();
    }
    
    public void removeHeartbeatSubscriber(IHeartbeatSubscriber subscriber)
    {
        // Removing the last subscriber does not stop the thread; it keeps beating with no
        // recipients.
        subscribers.remove(subscriber);
    }
    
    public void removeListener(IHeartbeatPublisherListener listener)
    {
        listeners.remove(listener);
    }
    
    public void addListener(IHeartbeatPublisherListener listener)
    {
        listeners.add(listener);
    }

    
    /**
     * Period of the intervals of sending heartbeats. 
     * @return the period in milliseconds
     */
    public long getPeriod()
    {
        return period;
    }

    public IHeartbeatGate getDependentTo()
    {
        return dependency;
    }
    
    protected void fireStarted(EventObject e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatPublisherListener listener = (IHeartbeatPublisherListener) i.next();
            listener.onStarted(e);
        }
    }

    protected void fireStopped(EventObject e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatPublisherListener listener = (IHeartbeatPublisherListener) i.next();
            listener.onStopped(e);
        }
    }
    
    protected void fireHeartbeat(EventObject e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatPublisherListener listener = (IHeartbeatPublisherListener) i.next();
            listener.onHeartbeat(e);
        }
    }

    protected void fireError(HeartbeatPublisherErrorEvent e)
    {
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            IHeartbeatPublisherListener listener = (IHeartbeatPublisherListener) i.next();
            listener.onError(e);
        }
    }

    protected void sendHeartbeat()
    {
        // The gate is read once: stopHeartbeat may clear it while this thread is sending.
        IHeartbeatGate gate = dependency;
        if (gate != null && gate.isEnabled())
        {
            // beatCount++ hands out the current number and then advances it. When the gate is
            // closed, no number is used up.
            Heartbeat hb = new Heartbeat(this, System.currentTimeMillis(), beatCount++);
            Iterator i = subscribers.iterator();
            while (i.hasNext())
            {
                IHeartbeatSubscriber sub = (IHeartbeatSubscriber)i.next();
                // A failing subscriber is reported to listeners and stays registered, and the loop
                // still notifies the remaining subscribers.
                try
                {
                    sub.notifyHeartbeat(hb);
                }
                catch (RemoteException e)
                {
                    fireError(new HeartbeatPublisherErrorEvent(this, sub, e));
                }
            }
        }

    }
    
    /**
     * Does nothing, so losing all remote clients leaves the heartbeat running.
     */
    public void unreferenced()
    {
    }

	public int getState() throws RemoteException {
		return state;
	}

    /**
     * sends a heartbeat every period until stopped
     */
    private class HeartbeatThread extends Thread
    {
	    volatile boolean stopped = false;
        /**
         * The time spent sending is subtracted from the wait. With a 10000 ms period and a send
         * that takes 300 ms, the thread waits 9700 ms; a send longer than the period skips the
         * wait and beats again at once.
         */
        public void run()
        {
            while(!stopped)
            {
                long startTime = System.currentTimeMillis();
                sendHeartbeat();
                long sleep = period - (System.currentTimeMillis() - startTime);
                if (sleep > 0)
                {
                    synchronized(this)
                    {
                        try
                        {
                            this.wait(sleep);
                        }
                        catch (InterruptedException e)
                        {
                            // The error event's source is this thread, not the publisher. After an
                            // interrupt the loop carries on with the next beat.
                            fireError(new HeartbeatPublisherErrorEvent(this, e));
                        }
                    }
                }
                
            }
        }
        void requestStop()
        {
            stopped = true;
        }
    }

}
