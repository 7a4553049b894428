/*
 * One beat sent from publisher to subscribers: the sending time in milliseconds and a sequence
 * number that grows by one per beat, which subscribers use to ignore repeats.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class HeartbeatEvent extends EventObject {
    
	private static final long serialVersionUID = 7323838688075688487L;
	private long currentTime;
    private long id;

    public HeartbeatEvent(Object source) {
        super(source);
    }

    public HeartbeatEvent(Object source, long currentTime, long id) {
        super(source);
        this.currentTime = currentTime;
        this.id = id;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getId() {
        return id;
    }
}
