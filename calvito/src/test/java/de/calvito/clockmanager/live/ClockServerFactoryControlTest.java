/*
 * Walks a ClockServerFactoryControl named Live on port 1197 through its states. It starts as not
 * started, runs after createRegistry, stops, runs again after restart and is stopped after
 * dispose. While it runs, a server bound through the control appears in the factory looked up by
 * the control's name. A second control on the same port gets a port-in-use message. Stopping
 * removes both the factory's name and the server description's name from the registry list, and
 * restart binds the factory again.
 */
package de.calvito.clockmanager.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.calvito.clockmanager.DefaultServerDescription;
import de.calvito.clockmanager.IClockServerFactory;
import de.calvito.clockmanager.TestClockServer;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;

import org.junit.Test;

public class ClockServerFactoryControlTest {

	@Test
	public void startsStopsAndRestartsTheFactoryInItsOwnRegistry() throws Exception {
		ClockServerFactoryControl control = new ClockServerFactoryControl("Live", 1197);
		assertEquals(Messages.getMessage("ClockServerFactoryControl.csNotStarted"), control.getStateDescription());
		// createRegistry returns null on success and an error text otherwise, as the second
		// control shows below.
		assertNull(control.createRegistry());
		assertEquals(Messages.getMessage("ClockServerFactoryControl.running"), control.getStateDescription());

		TestClockServer server = new TestClockServer();
		DefaultServerDescription description = new DefaultServerDescription(Integer.toString(server.hashCode()), "Live");
		control.bindClockServer(server, description);
		Registry registry = LocateRegistry.getRegistry(1197);
		IClockServerFactory factory = (IClockServerFactory) registry.lookup("Live");
		assertEquals(1, factory.getClockServerDescription().size());

		// The error text is the registryPortInUse message followed by the port number.
		assertEquals(Messages.getMessage("ClockServerFactoryControl.registryPortInUse") + 1197,
				new ClockServerFactoryControl("Other", 1197).createRegistry());

		control.stop();
		assertEquals(Messages.getMessage("ClockServerFactoryControl.stopped"), control.getStateDescription());
		assertTrue(!Arrays.asList(registry.list()).contains("Live"));
		assertTrue(!Arrays.asList(registry.list()).contains(description.getName()));

		control.restart();
		assertEquals(Messages.getMessage("ClockServerFactoryControl.running"), control.getStateDescription());
		assertTrue(Arrays.asList(registry.list()).contains("Live"));
		control.dispose();
		assertEquals(Messages.getMessage("ClockServerFactoryControl.stopped"), control.getStateDescription());
	}
}
