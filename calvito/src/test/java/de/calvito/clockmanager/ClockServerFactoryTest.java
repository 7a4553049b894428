/*
 * Runs a clock server factory on a real RMI registry: two servers are registered, listed in
 * registration order and looked up by name, then one and finally all are unregistered, checking
 * both the factory's list and the names bound in the registry.
 */
package de.calvito.clockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.calvito.clockmanager.util.RmiRegistryUtil;

import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.Arrays;

import org.junit.Test;

public class ClockServerFactoryTest {

	@Test
	public void bindsListsAndUnbindsItsServers() throws Exception {
		Registry registry = RmiRegistryUtil.getOrCreateRegistry(1299);
		ClockServerFactory factory = new ClockServerFactory(registry);
		// With nothing registered the description list is null, whereas after unregisterAll it is
		// an empty list.
		assertNull(factory.getClockServerDescription());

		TestClockServer one = new TestClockServer();
		TestClockServer two = new TestClockServer();
		// Servers are named by their hash code, as the configuration readers and the live client do.
		ServerDescription first = new DefaultServerDescription(Integer.toString(one.hashCode()), "One");
		ServerDescription second = new DefaultServerDescription(Integer.toString(two.hashCode()), "Two");
		factory.registerClockServer(one, first, null);
		factory.registerClockServer(two, second, null);
		assertEquals(Arrays.asList(first, second), factory.getClockServerDescription());
		assertEquals(one, factory.getClockServer(first.getName()));

		factory.unregisterClockServer(factory.getClockServer(first.getName()));
		assertEquals(Arrays.asList(second), factory.getClockServerDescription());
		// Unregistering one server leaves the other's name bound in the registry.
		assertTrue(Arrays.asList(registry.list()).contains(second.getName()));
		try {
			factory.getClockServer(first.getName());
			fail("the server is unbound");
		} catch (RemoteException e) {
			assertEquals(ClockManagerMessages.getMessage("ClockServerFactory.2"), e.getMessage().substring(0,
					ClockManagerMessages.getMessage("ClockServerFactory.2").length()));
		}

		factory.unregisterAll();
		assertEquals(0, factory.getClockServerDescription().size());
		assertTrue(!Arrays.asList(registry.list()).contains(second.getName()));
	}
}
