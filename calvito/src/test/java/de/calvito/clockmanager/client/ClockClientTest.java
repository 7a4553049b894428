/*
 * Checks that a ClockClient given several factory URLs moves past one that does not answer, and
 * what it raises otherwise. The client lists the single description from the factory bound as
 * Turn, which comes after the dead URL. It connects to that server and reads its message, and it
 * adds listeners on the server once. Asking for a description no factory knows raises
 * ClockClientConnectionException with the ExceptionConnectingCSF text, and the previous server's
 * listeners have been removed once by then. A client with only the dead URL raises the same
 * exception, while one with no URLs returns null.
 */
package de.calvito.clockmanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.DefaultServerDescription;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.rmi.registry.Registry;
import java.util.List;

import org.junit.Test;

public class ClockClientTest {

	/** No registry answers on this port. */
	static final String DEAD = "//localhost:1398/ClockManager";

	@Test
	public void triesItsFactoriesInTurn() throws Exception {
		TestClockServer server = new TestClockServer();
		ClockMessage message = new ClockMessage("Turn", ClockMessage.TYPE_INFO);
		server.message(message);
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(1399);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("Turn", factory);
		ServerDescription description = new DefaultServerDescription(Integer.toString(server.hashCode()), "Turn");
		factory.registerClockServer(server, description, null);

		// The dead URL comes first, so the description can only come from the client trying the
		// second URL after the first fails.
		ClockClient client = new ClockClient(new String[] { DEAD, "//localhost:1399/Turn" });
		List<?> descriptions = client.getClockServerDescriptions();
		assertEquals(1, descriptions.size());
		client.setServerDescription((ServerDescription) descriptions.get(0));
		assertEquals("Turn", client.getClockMessage().getText());
		// added counts onListenersAdded calls, so exactly one means that choosing the server
		// attached the client to it once.
		assertEquals(1, server.added);
		try {
			client.setServerDescription(new DefaultServerDescription("unknown", "Unknown"));
			fail("no factory knows this server");
		} catch (ClockClientConnectionException e) {
			assertEquals(ClockClientMessages.getMessage("ClockClient.ExceptionConnectingCSF"), e.getMessage());
		}
		// The failed switch has still released the server chosen before, as counted by
		// onListenersRemoved.
		assertEquals(1, server.removed);

		ClockClient lost = new ClockClient(new String[] { DEAD });
		try {
			lost.getClockServerDescriptions();
			fail("no factory answers");
		} catch (ClockClientConnectionException e) {
			assertEquals(ClockClientMessages.getMessage("ClockClient.ExceptionConnectingCSF"), e.getMessage());
		}
		// With no URLs at all there is nothing to fail on, so the result is null rather than an
		// exception.
		assertSame(null, new ClockClient(new String[0]).getClockServerDescriptions());
		factory.unregisterAll();
	}
}
