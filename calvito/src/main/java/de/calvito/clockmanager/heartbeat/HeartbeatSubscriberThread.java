/*
 * Watchdog thread that waits one interval and then asks its subscriber to check for a heartbeat
 * timeout, repeating until requestStop is called.
 */
package de.calvito.clockmanager.heartbeat;

class HeartbeatSubscriberThread extends Thread
{
    boolean stopped = false;
    long intervalMillis;
    final HeartbeatSubscriber subscriber;
    
    HeartbeatSubscriberThread(HeartbeatSubscriber subscriber, long interval)
    {
        super();
        this.subscriber = subscriber;
        intervalMillis = interval;
    }
    
    public void run()
    {
        long startTime =  System.currentTimeMillis();
        while(!stopped)
        {
            long sleep = intervalMillis - (System.currentTimeMillis() - startTime);
            if (sleep > 0)
            {
                synchronized(this)
                {
                    try
                    {
                        this.wait(sleep);
                    }
                    catch(InterruptedException e)
                    {
                        subscriber.fireError(new HeartbeatSubscriberErrorEvent(this, e));
                    }
                }
            }
            // startTime is taken before the check, so the check's own duration is subtracted from
            // the next wait. With a 20000 ms interval and a 50 ms check, the next wait is 19950
            // ms; after an interrupt the check still runs.
            startTime = System.currentTimeMillis();
            subscriber.checkTimeout();
        }
    }
    
    void requestStop()
    {
        stopped = true;
    }
}
