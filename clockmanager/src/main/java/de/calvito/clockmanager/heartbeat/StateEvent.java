/*
 * Carries only its source; HeartbeatSubscriber passes itself when it fires lost, checked or
 * recovered events.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class StateEvent extends EventObject {
    public StateEvent(Object source) {
        super(source);
    }

    private static final long serialVersionUID = 3893686748042743447L;
}
