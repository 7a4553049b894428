/*
 * Serializable read-only view of one clock's name, time, offset and active state.
 */
package de.calvito.clockmanager.event;

import java.io.Serializable;

public interface IClockDescription extends Serializable
{
	public long getTime();
    public long getOffset();
    public boolean isActive();
    public String getName();
}
