/*
 * Sends heartbeats over RMI to registered subscribers on a background thread, one round every
 * period milliseconds. The first subscriber added moves the state from IDLE to RUNNING and starts
 * the thread. stop moves it to STOPPED for good, ends the loop and clears the source, after which
 * adding subscribers throws. Each round asks the HeartbeatSource whether to beat, numbers the
 * event from beatCount and calls every subscriber, passing remote failures to the local
 * PublisherListeners.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeartbeatPublisher extends UnicastRemoteObject implements IHeartbeatPublisher, Unreferenced {

    private static final long serialVersionUID = 9079949386388837252L;
    private List<PublisherListener> listeners;
    private List<IHeartbeatSubscriber> subscribers;
    /**
     * Milliseconds between the starts of two pulses; 10000 unless the constructor is given another
     * value.
     */
    private long period = 10000;
    private HeartbeatSource dependentTo;
    private int state;
    private int beatCount = 0;
    private PulseThread pulseThread;

    public static final int STATE_IDLE      = 0;
    public static final int STATE_RUNNING   = 1;
    public static final int STATE_STOPPED   = 2;

    class PulseThread extends Thread {

        // set to true to end the loop
        volatile boolean running = false;

        @Override
        public void run() {
            while(running == false) {
                long startTime = System.currentTimeMillis();
                pulse();
                // Waits only for what remains of the period. With 10000 and a pulse taking 300 ms
                // it waits 9700, while a pulse longer than the period starts the next round at
                // once.
                long sleep = period - (System.currentTimeMillis() - startTime);
                if(sleep > 0) {
                    synchronized(this) {
                        try {
                            wait(sleep);
                        } catch(InterruptedException ex) {
                            // An interrupt goes to the listeners and the loop keeps going; only
                            // requestStop ends it, and then only after the current wait.
                            fireFailure(new FailureEvent(this, ex));
                        }
                    }
                }
            } 
        }

        void requestStop() {
            running = true;
        }

    }

    public HeartbeatPublisher(HeartbeatSource dependentTo) throws RemoteException {
        this(dependentTo, -1);
    }

    public HeartbeatPublisher(HeartbeatSource dependentTo, long period) throws RemoteException {

        // -1 means keep the default, so HeartbeatPublisher(source) pulses every 10000 ms.
        if(period != -1) {
            this.period = period;
        }

        this.dependentTo = dependentTo;

        this.state = STATE_IDLE;

        listeners = new ArrayList<PublisherListener>();
        // Subscribers come and go over RMI while the pulse thread iterates the list.
        subscribers = new CopyOnWriteArrayList<IHeartbeatSubscriber>();
    }

    /**
     * Called only while the state is IDLE, which it then leaves for good, so the thread is started
     * at most once.
     */
    private void start() {
        this.state = STATE_RUNNING;        
        if(pulseThread == null) {
            pulseThread = new PulseThread();
        }
        pulseThread.start();
        fireStart(new EventObject(this));
    }

    public void stop() {
        this.state = STATE_STOPPED;
        if(pulseThread != null) {
            pulseThread.requestStop();
            pulseThread = null;
        }
        fireStop(new EventObject(this));
        // Cleared after the thread is told to stop; a round that reads it afterwards sends
        // nothing.
        dependentTo = null;
    }

    @Override
    public void addHeartbeatSubscriber(IHeartbeatSubscriber subscriber) {
        // A stopped publisher never restarts, so subscribing to it is refused.
        if(this.state == STATE_STOPPED) {
            throw new IllegalStateException(Messages.getMessage("HeartbeatPublisher.illigalStateStopped"));
        }
        // Adding the same subscriber twice notifies it twice per beat; HeartbeatSubscriber ignores
        // the second call because the id is not higher.
        subscribers.add(subscriber);
        if(subscribers.size() > 0 && this.state == STATE_IDLE) {
            start();
        }
    }

    @Override
    public void removeHeartbeatSubscriber(IHeartbeatSubscriber subscriber) {
        // Leaves the pulse thread running even when no subscribers remain; later rounds simply
        // notify nobody.
        subscribers.remove(subscriber);
    }


    @Override
    public void removeListener(PublisherListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(PublisherListener listener) {
        listeners.add(listener);
    }

    @Override
    public long getPeriod() {
        return period;
    }

    @Override
    public HeartbeatSource getDependentTo() {
        return this.dependentTo;
    }

    protected void fireStart(EventObject event) {                
        for(PublisherListener listener: listeners) {
            listener.notifyPublisherStart(event);
        }
    }

    protected void fireStop(EventObject event) {
        for(PublisherListener listener: listeners) {
            listener.notifyPublisherStop(event);
        }
    }

    protected void fireSent(EventObject event) {
        for(PublisherListener listener: listeners) {
            listener.notifyPublisherSent(event);
        }
    }

    protected void fireFailure(FailureEvent event) {
        for(PublisherListener listener: listeners) {
            listener.notifyPublisherException(event);
        }
    }

    protected void pulse() {

        // Read once: stop may clear the source while this thread pulses.
        HeartbeatSource source = dependentTo;
        // A false answer from the source skips this round without using up an id.
        if(source != null && source.sendHeartbeat()) {

            // Ids count up from 0, one per sent beat.
            HeartbeatEvent event = new HeartbeatEvent(this, System.currentTimeMillis(), beatCount++);

            for(IHeartbeatSubscriber subscriber: subscribers) {
                try {
                    subscriber.notifyHeartbeat(event);
                } catch(RemoteException ex) {
                    // A failing subscriber is reported and stays registered, and the rest of the
                    // list is still notified.
                    fireFailure(new FailureEvent(this, subscriber, ex));
                }
            }
        }
    }

    @Override
    public int getState() throws java.rmi.RemoteException {
        return state;
    }

    @Override
    public void unreferenced() {

    }
}
