package de.calvito.clockmanager;

import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.heartbeat.HeartbeatPublisher;

import java.rmi.RemoteException;

/**
 * A clock server whose event, message and heartbeat the test sets.
 */
public class TestClockServer extends AbstractClockServer {

	private static final long serialVersionUID = 1L;

	public int started;
	public int stopped;
	public volatile boolean beating = true;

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

	protected void startup() {
		started++;
	}

	protected void shutdown() {
		stopped++;
	}

	public void event(ClockEvent2 event) {
		setClockServerEvent(event);
	}

	public void message(StatusMessage message) {
		setClockServerMessage(message);
	}

	public boolean sendHeartbeat() {
		return beating;
	}
}
