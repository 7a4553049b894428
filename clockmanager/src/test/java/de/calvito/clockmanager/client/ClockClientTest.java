/*
 * Checks that a client given several factory URLs skips one whose registry does not answer and
 * uses the next. It connects to the one listed server and receives its status message. Failures
 * are checked for an unknown server and for dead factories only, and an empty URL list is expected
 * to give null descriptions.
 */
package de.calvito.clockmanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.SimpleClockServerDescription;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.util.RegistryUtils;

import java.rmi.registry.Registry;
import java.util.List;

import org.junit.Test;

public class ClockClientTest {

	/** No registry answers on this port. */
	static final String DEAD = "//localhost:1398/ClockManager";

	@Test
	public void triesItsFactoriesInTurn() throws Exception {
		TestClockServer server = new TestClockServer();
		// The message is set before any client connects, so the later check shows the client gets
		// the server's current message on connecting.
		server.message(new StatusMessage("Turn", StatusMessage.LEVEL_INFO));
		Registry registry = RegistryUtils.getOrCreateRegistry(1399);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("Turn", factory);
		factory.register(server, new SimpleClockServerDescription(Integer.toString(server.hashCode()), "Turn"), null);

		// DEAD comes first, so the single description returned must come from the factory on port
		// 1399.
		ClockClient client = new ClockClient(new String[] { DEAD, "//localhost:1399/Turn" });
		List<ClockServerDescription> descriptions = client.getDescriptions();
		assertEquals(1, descriptions.size());
		client.setClockServerDescription(descriptions.get(0));
		assertEquals("Turn", client.getMessage().getText());
		assertEquals(1, server.started);
		try {
			client.setClockServerDescription(new SimpleClockServerDescription("unknown", "Unknown"));
			fail("no factory knows this server");
		} catch (ClockClientException e) {
			assertEquals(Messages.getString("ClockClient.ExceptionConnectingCSF"), e.getMessage());
		}
		// Switching to an unknown server fails, yet the previous server was still shut down, so
		// the client let go of it before the lookup failed.
		assertEquals(1, server.stopped);

		try {
			new ClockClient(new String[] { DEAD }).getDescriptions();
			fail("no factory answers");
		} catch (ClockClientException e) {
			assertEquals(Messages.getString("ClockClient.ExceptionConnectingCSF"), e.getMessage());
		}
		// With no URLs the client returns null instead of throwing.
		assertNull(new ClockClient(new String[0]).getDescriptions());
		factory.unbindAll();
	}
}
