/*
 * Holds one clock's name, time, offset and active flag as a serializable value carried inside
 * clock events. The constructor sets every field and the getters only return them.
 */
package de.calvito.clockmanager.event;

public class ClockDescription implements IClockDescription
{

	private static final long serialVersionUID = 4003977156014284277L;
	String name;
    long time;
    long offset;
    boolean active;
    
    public ClockDescription(String name, long time, long offset, boolean active)
    {
        this.name = name;
        this.time = time;
        this.offset = offset;
        this.active = active;
    }

	public String getName()
    {
        return name;
    }

    public long getTime()
    {
        return time;
    }

    public long getOffset()
    {
        return offset;
    }

    public boolean isActive()
    {
        return active;
    }
}
