/*
 * Event that hands a batch of ClockSlot entries to listeners; getEvents returns the very array
 * passed in, not a copy.
 */
package de.calvito.clockmanager.event;

import java.util.EventObject;

public class ClockEventArrayEvent extends EventObject implements ClockEvent2 {

	private static final long serialVersionUID = -7425758369984780730L;
	
	ClockSlot[] events;
	
	public ClockEventArrayEvent(Object source, ClockSlot[] clockEvents) {
		super(source);
		events = clockEvents;
	}

	@Override
	public ClockSlot[] getEvents() {
		return events;
	}
}
