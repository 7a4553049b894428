/*
 * Checks how the clock server base class treats its listeners. A listener whose event update
 * throws RemoteException is dropped, while one whose message update throws is kept. The startup
 * hook runs once for two added listeners, and shutdown runs only when the last listener is gone.
 */
package de.calvito.clockmanager;

import static org.junit.Assert.assertEquals;

import de.calvito.clockmanager.event.ClockEventArrayEvent;
import de.calvito.clockmanager.event.ClockEvent2;
import de.calvito.clockmanager.event.ClockSlot;
import de.calvito.clockmanager.event.IClockListener;
import de.calvito.clockmanager.event.StatusMessage;

import java.rmi.RemoteException;

import org.junit.Test;

public class AbstractClockServerTest {

	/**
	 * Counts each call before throwing, so the counts show how many calls reached it before the
	 * server dropped it.
	 */
	static class Listener implements IClockListener {
		final boolean failing;
		int events;
		int messages;

		Listener(boolean failing) {
			this.failing = failing;
		}

		public void updateClock(ClockEvent2 event) throws RemoteException {
			events++;
			if (failing) {
				throw new RemoteException("gone");
			}
		}

		public void updateMessage(StatusMessage message) throws RemoteException {
			messages++;
			if (failing) {
				throw new RemoteException("gone");
			}
		}
	}

	@Test
	public void dropsAListenerThatFailsAnEventButNotOneThatFailsAMessage() throws Exception {
		TestClockServer server = new TestClockServer();
		Listener failing = new Listener(true);
		Listener working = new Listener(false);
		server.addClockListener(failing);
		server.addClockListener(working);
		assertEquals(1, server.started);

		server.message(new StatusMessage("one", 0));
		server.message(new StatusMessage("two", 0));
		// Both messages arrived, so a failed message update leaves the listener registered.
		assertEquals(2, failing.messages);

		server.event(new ClockEventArrayEvent(server, new ClockSlot[0]));
		server.event(new ClockEventArrayEvent(server, new ClockSlot[0]));
		// The first event's RemoteException removed the failing listener, so only the working one
		// saw the second event.
		assertEquals(1, failing.events);
		assertEquals(2, working.events);
		// Dropping the failing listener does not shut down while the working one remains.
		assertEquals(0, server.stopped);

		server.removeClockListener(working);
		assertEquals(1, server.stopped);
	}
}
