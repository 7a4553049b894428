/*
 * Carries one clock's starting state: its ID, the time it starts, the value it starts from and
 * whether it counts forward. All four are fixed at construction and read back through the
 * ClockSlot getters.
 */
package de.calvito.clockmanager.event;

public class ClockEvent implements ClockSlot {

	private static final long serialVersionUID = 4003977156014284277L;
	String clockID;
	long startTime;
	long startValue;
	boolean countForward;

	public ClockEvent(String clockID, long startTime, long startValue, boolean countForward) {
		this.clockID = clockID;
		this.startTime = startTime;
		this.startValue = startValue;
		this.countForward = countForward;
	}
	
	@Override
	public String getClockID() {
		return clockID;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getStartValue() {
		return startValue;
	}

	@Override
	public boolean isCountForward() {
		return countForward;
	}

}
