/*
 * Runs the configured setup end to end. It loads clockconf.xml from the working folder and takes
 * the single INewsConfigurationReader it yields, with that reader's first clock server. It
 * registers that server with a ClockServerFactory that is bound under the name and port read from
 * the same file. A ClockClient at the resulting URL must list exactly one description, "Show
 * rundown". After choosing it, the client must show the showTimingNotStarted message.
 */
package de.calvito.clockmanager.inews;

import static de.calvito.TestSupport.await;
import static org.junit.Assert.assertEquals;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.client.ClockClient;
import de.calvito.clockmanager.configuration.ClockConfigLoader;
import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.io.File;
import java.rmi.registry.Registry;
import java.util.List;

import org.junit.Test;

public class INewsConfigurationReaderTest {

	/**
	 * The module's own clockconf.xml and inewsconf.xml, in the working folder, against the sample
	 * rundown that the stand-in serves: none of its stories is on air yet.
	 */
	@Test
	public void servesTheConfiguredQueueToTheClockClient() throws Exception {
		File configuration = new File("clockconf.xml");
		List<?> readers = ClockConfigLoader.loadServerConfigurations(configuration);
		assertEquals(1, readers.size());
		INewsConfigurationReader reader = (INewsConfigurationReader) readers.get(0);
		// getClockServer returns a list; the first server is the one registered and later chosen
		// by the client.
		IClockServer server = (IClockServer) reader.getClockServer().get(0);

		int port = ClockConfigLoader.getServerPort(configuration);
		String name = ClockConfigLoader.getServerName(configuration);
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(port);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind(name, factory);
		factory.registerClockServer(server, reader.getDescription(server), null);

		// The URL is built from the port and name the file gave, matching the binding made above.
		final ClockClient client = new ClockClient(new String[] { "//localhost:" + port + "/" + name });
		List<?> descriptions = client.getClockServerDescriptions();
		assertEquals(1, descriptions.size());
		ServerDescription description = (ServerDescription) descriptions.get(0);
		assertEquals("Show rundown", description.getDescription());
		client.setServerDescription(description);
		// The finally block releases the client and empties the factory even when the wait fails,
		// so the registry holds no servers for later tests.
		try {
			await("the rundown's timing", () -> client.getClockMessage() != null && MessageBundle
					.getMessage("INewsClockServer.showTimingNotStarted").equals(client.getClockMessage().getText()));
		} finally {
			client.setServerDescription(null);
			factory.unregisterAll();
		}
	}
}
