/*
 * Tests the management control of a clock server factory. A helper writes the configuration, binds
 * a factory with one "Studio 3" server in a registry on the given port, and builds the control.
 * One test checks that start after shutdown leaves the factory stopped and unbound. The other
 * exposes the control as an MBean over a JMX RMI connector and drives it through
 * ClockServerFactoryControlClient.main, reading the status from its log and shutting the factory
 * down.
 */
package de.calvito.clockmanager.mngt;

import static de.calvito.TestSupport.configuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.SimpleClockServerDescription;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.license.License;
import de.calvito.clockmanager.util.RegistryUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class ClockServerFactoryControlTest {

	/**
	 * A control with a running factory, bound as the daemon binds it.
	 */
	static ClockServerFactoryControl control(File configuration, String name, int port) throws Exception {
		// The file names the same name and port the registry uses, so the control reads matching
		// values.
		configuration(configuration, "<clockserverfactory name='" + name + "' port='" + port + "'/>");
		Registry registry = RegistryUtils.getOrCreateRegistry(port);
		ClockServerFactory factory = new ClockServerFactory(registry);
		registry.rebind(name, factory);
		TestClockServer server = new TestClockServer();
		factory.register(server, new SimpleClockServerDescription(Integer.toString(server.hashCode()), "Studio 3"), null);
		ClockServerFactoryControl control = new ClockServerFactoryControl(factory, configuration);
		// launch() sets the registry before it starts the factory.
		control.registry = registry;
		return control;
	}

	@Test
	public void refusesToStartTheFactoryWithoutALicence() throws Exception {
		File file = File.createTempFile("clockconf", ".xml");
		file.deleteOnExit();
		ClockServerFactoryControl control = control(file, "Refused", 1096);
		control.shutdown();
		assertEquals(Messages.getString("ClockServerFactoryControl.stopped"), control.getState());
		// Without a licence start changes nothing: the state stays stopped and the name stays
		// unbound.
		control.start();
		assertEquals(Messages.getString("ClockServerFactoryControl.stopped"), control.getState());
		assertFalse(Arrays.asList(RegistryUtils.getOrCreateRegistry(1096).list()).contains("Refused"));
		assertEquals(License.expirationString(), control.getLicense());
	}

	/**
	 * The control client reads system/clockconf.xml in the home folder, here a new one.
	 */
	@Test
	public void controlClientReadsTheStatusAndShutsTheFactoryDown() throws Exception {
		File home = Files.createTempDirectory("clockserver").toFile();
		ClockServerFactoryControl control = control(new File(home, "system/clockconf.xml"), "Daemon", 1097);
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		// The MBean is served under this name at a JMX URL on port 1097, the port the helper wrote
		// into the client's configuration file.
		ObjectName name = new ObjectName("de.calvito.clockmanager:type=ClockServerFactory");
		beans.registerMBean(control, name);
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi:///jndi/rmi://localhost:1097/ClockServerFactoryControl"), null, beans);
		connector.start();
		final List<String> log = new ArrayList<String>();
		// Collects the messages of the client's logger; the status report is always read as the
		// last one.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger(ClockServerFactoryControlClient.class.getCanonicalName()).addHandler(handler);
		String workingFolder = System.getProperty("user.dir");
		// The client resolves its configuration against user.dir, so it points at the new home.
		// The old value is restored in finally because the property is JVM-wide.
		System.setProperty("user.dir", home.getPath());
		try {
			ClockServerFactoryControlClient.main(new String[0]);
			String status = log.get(log.size() - 1);
			// The report must contain the state line, the licence line, and the server list with
			// its attached count "1)" followed by "- Studio 3".
			assertTrue(status, status.contains("\nState: " + Messages.getString("ClockServerFactoryControl.running") + "\n"));
			assertTrue(status, status.contains("\nLicense: " + License.expirationString() + "\n"));
			assertTrue(status, status.contains("\nClockServers: "
					+ Messages.getString("ClockServerFactoryControl.cSAttached") + "1): \n- Studio 3\n"));

			// The "shutdown" argument must stop the control, unbind "Daemon" and leave the factory
			// with no server descriptions.
			ClockServerFactoryControlClient.main(new String[] { "shutdown" });
			assertEquals(Messages.getString("ClockServerFactoryControl.stopped"), control.getState());
			assertFalse(Arrays.asList(control.registry.list()).contains("Daemon"));
			assertEquals(0, control.factory.getClockServerDescription().size());
			ClockServerFactoryControlClient.main(new String[0]);
			assertTrue(log.get(log.size() - 1).contains("\nState: " + Messages.getString("ClockServerFactoryControl.stopped")));
		} finally {
			System.setProperty("user.dir", workingFolder);
			// Stopping the connector and unregistering the name lets the platform MBean server
			// accept this name again in the same JVM.
			connector.stop();
			beans.unregisterMBean(name);
		}
	}
}
