package de.calvito.clockmanager.event;

import java.io.Serializable;

/**
 * One clock: its ID, the time it starts at, its value at that time and whether it counts forward.
 * Travels by value inside a {@link ClockEvent2}.
 */
public interface ClockSlot extends Serializable {

	public String getClockID();

	public long getStartTime();

	public long getStartValue();

	public boolean isCountForward();
}
