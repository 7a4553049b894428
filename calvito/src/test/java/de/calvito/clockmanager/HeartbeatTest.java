/*
 * Checks over RMI that a ClockClient reports a lost clock server heartbeat as an error message and
 * its return as an info message. Each test binds a ClockServerFactory in the registry on port 1399
 * and registers TestClockServer instances that beat every 200 ms. It points a client at the
 * factory's URL and picks a server by its description. Turning a server's enabled flag off and on
 * drives the messages, and shows compares them with the texts of ClockClientMessages keys. The
 * second test switches the client to another server after the first one's outage and expects that
 * server's own outage to be reported again.
 */
package de.calvito.clockmanager;

import static de.calvito.TestSupport.await;

import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.client.ClockClientMessages;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.rmi.registry.Registry;

import org.junit.Test;

public class HeartbeatTest {

	/**
	 * True only while the client's current message exists, has the given type and carries the text
	 * ClockClientMessages gives for the key; a null message yields false rather than an exception,
	 * so the check can be tried again.
	 */
	static boolean shows(ClockClient client, String key, int type) {
		ClockMessage message = client.getClockMessage();
		return message != null && message.getType() == type
				&& ClockClientMessages.getMessage(key).equals(message.getText());
	}

	@Test
	public void clientReportsALostAndARestoredConnection() throws Exception {
		// Beats every 200 ms instead of the default ten seconds, so the client sees a lost
		// heartbeat quickly.
		TestClockServer server = new TestClockServer(200);
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(1399);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("Heartbeat", factory);
		ServerDescription description = new DefaultServerDescription(Integer.toString(server.hashCode()), "Beating");
		factory.registerClockServer(server, description, null);
		final ClockClient client = new ClockClient(new String[] { "//localhost:1399/Heartbeat" });
		client.setServerDescription(description);

		// isEnabled now returns false, which gates the server's heartbeat; the client is expected
		// to show this as the broken-connection error.
		server.enabled = false;
		await("the lost connection", () -> shows(client, "ClockClient.brokenConnection", ClockMessage.TYPE_ERROR));
		server.enabled = true;
		await("the restored connection", () -> shows(client, "ClockClient.establishedConnection", ClockMessage.TYPE_INFO));
		client.setServerDescription(null);
		factory.unregisterAll();
	}

	@Test
	public void theNextServersFirstOutageIsReportedToo() throws Exception {
		TestClockServer first = new TestClockServer(200);
		TestClockServer second = new TestClockServer(200);
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(1399);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("Switch", factory);
		ServerDescription one = new DefaultServerDescription(Integer.toString(first.hashCode()), "One");
		ServerDescription two = new DefaultServerDescription(Integer.toString(second.hashCode()), "Two");
		factory.registerClockServer(first, one, null);
		factory.registerClockServer(second, two, null);
		final ClockClient client = new ClockClient(new String[] { "//localhost:1399/Switch" });
		client.setServerDescription(one);
		first.enabled = false;
		await("the lost connection", () -> shows(client, "ClockClient.brokenConnection", ClockMessage.TYPE_ERROR));

		// The outage of the first server stays with it: the second one's is reported afresh.
		client.setServerDescription(two);
		// An info message on the second server means the client's message is no longer the error
		// from the first server, so the error awaited next can only come from the second server's
		// own outage.
		second.message(new ClockMessage("On air", ClockMessage.TYPE_INFO));
		second.enabled = false;
		await("the second lost connection", () -> shows(client, "ClockClient.brokenConnection", ClockMessage.TYPE_ERROR));
		client.setServerDescription(null);
		factory.unregisterAll();
	}
}
