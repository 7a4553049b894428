/*
 * Callbacks through which ClockClient passes on messages, clock events and the newly selected
 * server description, which may be null.
 */
package de.calvito.clockmanager.client;

import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockEvent;

public interface ClockClientListener {

	public void onClockMessage(ClockMessage messageEvent);
	
	public void onClockEvent(IClockEvent clockEvent);
	
	public void onServerDescriptionChanged(ServerDescription description);
}
