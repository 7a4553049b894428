/*
 * Acts as the configuration reader for the tests. Its constructor makes one TestClockServer per
 * clockserver child of the configuration, in document order. Each server is described by an id
 * from its hashCode and the element's message attribute. Lookups then return these servers and
 * descriptions, and no client layout.
 */
package de.calvito.clockmanager.configuration;

import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.SimpleClockServerDescription;
import de.calvito.clockmanager.TestClockServer;
import de.calvito.clockmanager.info.ServerInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * A configuration reader that makes one test clock server for each clockserver element, described
 * by its message attribute.
 */
public class TestReader extends ClockServerConfigurationReader {

	final List<IClockServer> servers = new ArrayList<IClockServer>();
	/**
	 * Filled only in the constructor, so getDescription returns null for a server this reader did
	 * not make.
	 */
	final Map<IClockServer, ClockServerDescription> descriptions = new HashMap<IClockServer, ClockServerDescription>();

	public TestReader(HierarchicalConfiguration configuration) throws RemoteException {
		super(configuration);
		// Each element is a HierarchicalConfiguration of one clockserver child, which the cast
		// below relies on.
		for (Object element : configuration.configurationsAt("clockserver")) {
			TestClockServer server = new TestClockServer();
			servers.add(server);
			descriptions.put(server, new SimpleClockServerDescription(Integer.toString(server.hashCode()),
					((HierarchicalConfiguration) element).getString("[@message]")));
		}
	}

	public ClockServerDescription getDescription(IClockServer server) {
		return descriptions.get(server);
	}

	public List<IClockServer> getClockServer() {
		return servers;
	}

	public ServerInfo getClientLayout(IClockServer server) {
		return null;
	}
}
