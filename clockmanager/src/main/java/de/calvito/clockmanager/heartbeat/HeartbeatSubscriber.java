/*
 * Watches a publisher over RMI. The constructor registers this object, reads the publisher's
 * period and starts a monitor thread that calls checkHeartbeat every two periods. notifyHeartbeat,
 * called remotely, records the newest beat and its local arrival time. checkHeartbeat compares
 * that time against two periods to switch the state between ALIVE and LOST, firing listener
 * events. When RMI reports no remaining remote references, unreferenced stops the monitor and
 * marks the subscriber STOPPED.
 */
package de.calvito.clockmanager.heartbeat;

import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class HeartbeatSubscriber extends UnicastRemoteObject implements IHeartbeatSubscriber, Unreferenced {

    private static final long serialVersionUID = -668296490390569029L;
    private List<SubscriberListener> listeners;
    int state;
    HeartbeatEvent lastHeartbeat;
    long lastHeartbeatTime = -1;
    long period;
    MonitorThread monitor;

    public static final int STATE_NEW = 0;
    public static final int STATE_ALIVE = 1;
    public static final int STATE_LOST = 2;
    public static final int STATE_STOPPED = 3;

    class MonitorThread extends Thread {

        // set to true to end the loop
        boolean running = false;
        /**
         * Interval between checks, given as twice the subscriber's period; it hides the outer
         * period field.
         */
        long period;

        MonitorThread(long period) {
            this.period = period;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            while(running == false) {
                // startTime is reset just before each check, so checks start one interval apart
                // however long a check takes.
                long sleep = period - (System.currentTimeMillis() - startTime);
                if(sleep > 0) {
                    synchronized(this) {
                        try {
                            wait(sleep);
                        } catch(InterruptedException ex) {
                            fireException(new ExceptionEvent(this, ex));
                        }
                    }
                }
                startTime = System.currentTimeMillis();
                checkHeartbeat();
            }
        }

        void requestStop() {
            running = true;
        }

    }

    public HeartbeatSubscriber(IHeartbeatPublisher publisher) throws java.rmi.RemoteException {
        this.state = STATE_NEW;
        listeners = new ArrayList<SubscriberListener>();
        this.state = STATE_ALIVE;
        fireStarted(new EventObject(this));

        // Registration comes first: if the publisher is stopped it throws here, before any monitor
        // thread exists.
        publisher.addHeartbeatSubscriber(this);
        period = publisher.getPeriod();
        // With a period of 10000 ms the monitor checks every 20000 ms.
        monitor = new MonitorThread(period * 2);
        monitor.start();
    }

    private void shutdown() {
        if(monitor != null) {
            // The monitor ends only after its current wait, so one more check may still run.
            monitor.requestStop();
            monitor = null;
        }
        this.state = STATE_STOPPED;
        fireStopped(new EventObject(this));
    }

    @Override
    public synchronized void notifyHeartbeat(HeartbeatEvent event) {
        // Only a higher id is taken. After id 5, a repeated 5 or a late 4 is ignored, so duplicate
        // or reordered calls don't refresh the time.
        if(lastHeartbeat == null || lastHeartbeat.getId() < event.getId()) {
            lastHeartbeat = event;
            lastHeartbeatTime = System.currentTimeMillis();
            if(this.state == STATE_LOST) {
                // A beat during LOST is checked at once, so the state returns to ALIVE without
                // waiting for the monitor.
                checkHeartbeat();
            }
            // Fired for every accepted beat, not only after a loss.
            fireRecovered(new StateEvent(this));
        }
    }

    // Synchronized with notifyHeartbeat, which runs on an RMI thread beside the monitor.
    public synchronized void checkHeartbeat() {
        // Lost when no beat has arrived yet or the last one is more than two periods old. With
        // period 10000, a beat 25000 ms ago counts as lost and one 15000 ms ago does not.
        if(lastHeartbeat == null || System.currentTimeMillis() - lastHeartbeatTime > period * 2) {
            this.state = STATE_LOST;
            // Fires again on every check until a fresh beat arrives.
            fireLost(new StateEvent(this));
        } else if(this.state == STATE_LOST) {
            this.state = STATE_ALIVE;
            fireChecked(new StateEvent(this));
        }
    }

    @Override
    public void addListener(SubscriberListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SubscriberListener listener) {
        listeners.remove(listener);
    }

    protected void fireStarted(EventObject event) {
        for(SubscriberListener listener: listeners) {
            listener.onStarted(event);
        }
    }

    protected void fireStopped(EventObject event) {
        for(SubscriberListener listener: listeners) {
            listener.onStopped(event);
        }
    }

    protected void fireRecovered(StateEvent event) {
        for(SubscriberListener listener: listeners) {
            listener.onRecovered(event);
        }
    }

    protected void fireLost(StateEvent event) {
        for(SubscriberListener listener: listeners) {
            listener.onLost(event);
        }
    }

    protected void fireChecked(StateEvent event) {
        for(SubscriberListener listener: listeners) {
            listener.onChecked(event);
        }
    }

    protected void fireException(ExceptionEvent event) {
        for(SubscriberListener listener: listeners) {
            listener.onException(event);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void unreferenced() {
        shutdown();
    }

}
