/*
 * Reads the clockserverfactory name and port from an XML file and builds configuration readers
 * from it, parsing the file afresh on every call. Each clockserverconfiguration element names a
 * reader class in its factoryclass attribute. That class is loaded reflectively and is given the
 * element's subtree as a HierarchicalConfiguration.
 */
package de.calvito.clockmanager.configuration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class ConfigurationLoader {

	public static String getServerName(File configFile)
			throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(configFile);
		// Returns null when the attribute is absent.
		return config.getString("clockserverfactory[@name]");
	}

	public static int getPort(File configFile) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(configFile);
		try {
			// A missing attribute leads to Integer.parseInt(null), which also throws
			// NumberFormatException, so an absent port and a non-numeric port both end as a
			// ConfigurationException, and the original cause is not kept.
			int port = Integer.parseInt(config
					.getString("clockserverfactory[@port]"));
			return port;
		} catch (NumberFormatException e) {
			throw new ConfigurationException(ConfigurationMessages
					.getMessage("Configuration.cannotReadPortNumber"));
		}
	}

	@SuppressWarnings("unchecked")
	public static List<ClockServerConfigurationReader> readClockServerReaders(
			File configFile) throws ConfigurationException {
		List<ClockServerConfigurationReader> ret = new ArrayList<ClockServerConfigurationReader>();
		XMLConfiguration config = new XMLConfiguration(configFile);
		// The number of factoryclass attributes decides how many clockserverconfiguration elements
		// are read, by index from 0 up to that count minus one.
		List l = config.getList("clockserverconfiguration[@factoryclass]");
		if (l != null) {
			for (int i = 0; i < l.size(); i++) {
				HierarchicalConfiguration clockserverconfiguration = config
						.configurationAt("clockserverconfiguration(" + i + ")");
				String configurationreader = clockserverconfiguration
						.getString("[@factoryclass]");
				@SuppressWarnings("rawtypes")
				Constructor constructor = null;
				try {
					// The reader class needs a public constructor that takes a
					// HierarchicalConfiguration. Any failure here or in newInstance aborts the
					// whole load, so no partial list is returned.
					constructor = Class.forName(configurationreader)
							.getConstructor(HierarchicalConfiguration.class);
				} catch (Exception e) {
					throw new ConfigurationException(ConfigurationMessages
							.getMessage("Configuration.factoryException")
							+ configurationreader, e);

				}
				ClockServerConfigurationReader reader;
				try {
					reader = (ClockServerConfigurationReader) constructor
							.newInstance(clockserverconfiguration);
				} catch (Exception e) {
					throw new ConfigurationException(ConfigurationMessages
							.getMessage("Configuration.factoryInstanceException")
							+ configurationreader, e);
				}
				ret.add(reader);
			}
			return ret;
		} else {
			return ret;
		}

	}

}
