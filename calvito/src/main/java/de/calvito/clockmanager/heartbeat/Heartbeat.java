package de.calvito.clockmanager.heartbeat;

import java.util.EventObject;

/**
 * One beat, sent by value over RMI. The number rises by one per beat sent, so subscribers can drop
 * repeated or late beats.
 */
public class Heartbeat extends EventObject
{

	private static final long serialVersionUID = -5049134592245126335L;
	private long time;
    private long number;

    public Heartbeat(Object source, long time, long number)
    {
        super(source);
        this.time = time;
        this.number = number;
    }

    public long getNumber()
    {
        return number;
    }
}
