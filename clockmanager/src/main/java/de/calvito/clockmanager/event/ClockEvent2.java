package de.calvito.clockmanager.event;

import java.io.Serializable;

/**
 * The clock event a server sends to its listeners over RMI: the current slots of its clocks.
 */
public interface ClockEvent2 extends Serializable {

	public ClockSlot[] getEvents();
}
