/*
 * Receives the model's notifications: status messages, clock events and changes of the selected
 * description, which is null when no server is selected.
 */
package de.calvito.clockmanager.client;

import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.StatusMessage;

public interface ClockClientListener {
	public void messageReceived(StatusMessage message);

	public void clockEventReceived(ClockEvent2 clockEvent);

	public void descriptionChanged(ClockServerDescription description);
}
