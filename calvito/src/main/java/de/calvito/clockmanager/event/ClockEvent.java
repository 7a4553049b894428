/*
 * Carries the clock descriptions of one update together with the event source. The array is stored
 * as given and returned by the getter directly.
 */
package de.calvito.clockmanager.event;

import java.util.EventObject;

public class ClockEvent extends EventObject implements IClockEvent
{

	private static final long serialVersionUID = -7425758369984780730L;
	IClockDescription[] descriptions;
    
    public ClockEvent(Object source, IClockDescription[] descriptions)
    {
        super(source);
        this.descriptions = descriptions;
    }
    
    public IClockDescription[] getDescriptions()
    {
        return descriptions;
    }
}
