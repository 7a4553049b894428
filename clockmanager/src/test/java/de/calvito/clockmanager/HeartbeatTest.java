/*
 * Runs a test clock server that beats every 200 ms behind a factory bound in an RMI registry on
 * port 1399, and connects a client to it. It then stops and restarts the heartbeat, waiting each
 * time for the client's status message to report the broken or restored connection.
 */
package de.calvito.clockmanager;

import static de.calvito.TestSupport.await;

import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.client.Messages;
import de.calvito.clockmanager.event.StatusMessage;
import de.calvito.clockmanager.util.RegistryUtils;

import java.rmi.registry.Registry;

import org.junit.Test;

public class HeartbeatTest {

	/**
	 * True only when the client's current message has both the given level and the localized text
	 * of the key. A null message gives false, so await keeps polling.
	 */
	static boolean shows(ClockClient client, String key, int level) {
		StatusMessage message = client.getMessage();
		return message != null && message.getLevel() == level && Messages.getString(key).equals(message.getText());
	}

	@Test
	public void clientReportsALostAndARestoredConnection() throws Exception {
		TestClockServer server = new TestClockServer(200);
		Registry registry = RegistryUtils.getOrCreateRegistry(1399);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind("Heartbeat", factory);
		ClockServerDescription description = new SimpleClockServerDescription(Integer.toString(server.hashCode()), "Beating");
		factory.register(server, description, null);
		final ClockClient client = new ClockClient(new String[] { "//localhost:1399/Heartbeat" });
		client.setClockServerDescription(description);

		// TestClockServer.sendHeartbeat returns this volatile flag, so false makes each heartbeat
		// fail from the next 200 ms beat on.
		server.beating = false;
		await("the lost connection", () -> shows(client, "ClockClient.brokenConnection", StatusMessage.LEVEL_ERROR));
		server.beating = true;
		await("the restored connection", () -> shows(client, "ClockClient.establishedConnection", StatusMessage.LEVEL_INFO));
		client.setClockServerDescription(null);
		factory.unbindAll();
	}
}
