package de.calvito.clockmanager.configuration;

import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.info.ServerInfo;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Subclasses are created reflectively by ConfigurationLoader and must keep a public constructor
 * taking one HierarchicalConfiguration.
 */
public abstract class ClockServerConfigurationReader {

	protected HierarchicalConfiguration configuration;
	protected Logger logger;

	/**
	 * Constructor for sub classes.
	 * @param conf the configuration
	 * @throws NullPointerException if the configuration is null
	 */
	public ClockServerConfigurationReader(HierarchicalConfiguration conf)
			throws NullPointerException {
		// A null configuration is rejected at once with a localized message.
		if (conf == null) {
			throw new NullPointerException(ConfigurationMessages
					.getMessage("AbstractClockServerConfigurationReader.nullPointer"));
		}
		// The logger is named after the concrete subclass, not this base class.
		this.logger = Logger.getLogger(getClass().getCanonicalName().toString());
		this.configuration = conf;
	}

	/**
	 * Returns the description of a clock server.
	 * @param server the server
	 * @return the description
	 * @throws ConfigurationException if something fails during loading
	 */
	public abstract ClockServerDescription getDescription(IClockServer server)
			throws ConfigurationException;

	/**
	 * Returns a list of all clock servers known to the reader.
	 * @return the list of clock servers
	 * @throws ConfigurationException if something fails during loading the configuration
	 */
	public abstract List<IClockServer> getClockServer()
			throws ConfigurationException;

	public abstract ServerInfo getClientLayout(IClockServer server);
}
