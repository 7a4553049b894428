/*
 * Serializable clock event that exposes its source and the clock descriptions it carries.
 */
package de.calvito.clockmanager.event;

import java.io.Serializable;

public interface IClockEvent extends Serializable
{
	public Object getSource();

    public IClockDescription[] getDescriptions();
}
