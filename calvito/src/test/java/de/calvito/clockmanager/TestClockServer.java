package de.calvito.clockmanager;

import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.heartbeat.HeartbeatPublisher;

import java.rmi.RemoteException;

/**
 * A clock server whose event, message and heartbeat gate the test sets.
 */
public class TestClockServer extends AbstractClockServer {

	private static final long serialVersionUID = 1L;

	public int added;
	public int removed;
	public volatile boolean enabled = true;

	public TestClockServer() throws RemoteException {
		super();
	}

	/**
	 * Beats every period milliseconds instead of the default ten seconds.
	 */
	public TestClockServer(long period) throws RemoteException {
		super();
		heartbeatPublisher = new HeartbeatPublisher(this, period);
		heartbeatPublisher.addListener(this);
	}

	protected void onListenersAdded() {
		added++;
	}

	protected void onListenersRemoved() {
		removed++;
	}

	public void event(IClockEvent event) {
		setClockEvent(event);
	}

	public void message(ClockMessage message) {
		setClockMessage(message);
	}

	public boolean isEnabled() {
		return enabled;
	}
}
