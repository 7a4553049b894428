/*
 * Checks how the clock server base class, through a test subclass, delivers messages and events: a
 * listener that throws on an event is dropped, one that throws on a message is kept, and an event
 * object already delivered is not sent again.
 */
package de.calvito.clockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.calvito.clockmanager.event.ClockEvent;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.event.IClockDescription;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.event.IClockListener;

import java.rmi.RemoteException;

import org.junit.Test;

public class AbstractClockServerTest {

	/**
	 * Counts its calls, keeps the last event, and throws RemoteException from both calls when
	 * failing is set.
	 */
	static class Listener implements IClockListener {
		final boolean failing;
		int events;
		int messages;
		IClockEvent event;

		Listener(boolean failing) {
			this.failing = failing;
		}

		public void updateClock(IClockEvent event) throws RemoteException {
			events++;
			this.event = event;
			if (failing) {
				throw new RemoteException("gone");
			}
		}

		public void updateMessage(ClockMessage message) throws RemoteException {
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
		assertEquals(1, server.added);

		server.message(new ClockMessage("one", 0));
		server.message(new ClockMessage("two", 0));
		assertEquals(2, failing.messages);

		IClockEvent event = new ClockEvent(server, new IClockDescription[0]);
		server.event(event);
		server.event(new ClockEvent(server, new IClockDescription[0]));
		// The failing listener saw only the first event, so it was dropped, yet the test expects
		// removed to stay 0 for that drop.
		assertEquals(1, failing.events);
		assertEquals(2, working.events);
		assertEquals(0, server.removed);

		// Sending the delivered event again reaches no listener, so working still counts 2.
		server.event(working.event);
		assertEquals(2, working.events);
		server.removeClockListener(working);
		assertEquals(1, server.removed);
		assertSame(working.event, server.getClockServerEvent());
	}
}
