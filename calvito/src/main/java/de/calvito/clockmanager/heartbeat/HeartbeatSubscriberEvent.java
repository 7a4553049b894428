/*
 * Plain event whose only content is its source, the subscriber that fired it.
 */
package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

public class HeartbeatSubscriberEvent extends EventObject
{

	private static final long serialVersionUID = 3893686748042743447L;

	public HeartbeatSubscriberEvent(Object source)
    {
        super(source);
    }

}
