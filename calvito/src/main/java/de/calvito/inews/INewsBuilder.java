package de.calvito.inews;

import de.calvito.inews.ftp.FTPServer;
import de.calvito.inews.ftp.FTPConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.beanutils.BeanHelper;
import org.apache.commons.configuration.beanutils.XMLBeanDeclaration;

/**
 * Singleton that builds the INews systems defined in an XML configuration
 * file and gives access to them by name.
 */
public class INewsBuilder {
	/**
	 * Maps a system name to its INewsSystemImpl. A later system with the same name replaces the
	 * earlier entry.
	 */
	private Hashtable systems;

	private static INewsBuilder instance;

	boolean configured = false;

	Logger logger = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Instantiates new INewsBuilder creating <i>systems</i> and setting
	 * logger level. This class is a Singleton. Use <code>getInstance()</code>
	 * to get its reference.
	 */
	private INewsBuilder() {
		// Loggers are shared by name, so this level applies to every user of the package logger.
		logger.setLevel(Level.FINEST);
		configured = false;
		systems = new Hashtable();
	}

	/**
	 * Gets INewsSystem with specified name.
	 * 
	 * @param name
	 * @return - a reference to an INewsSystem or <b>null</b> if <i>name</i> was
	 *         not found
	 */
	public IINewsSystem getINewsSystem(String name) {
		if (systems != null)
			return (INewsSystemImpl) systems.get(name);
		else
			return null;
	}

	/**
	 * Gets list of all defined INewsSystems.
	 * 
	 * @return - a List with references to all defined INewsSystems
	 */
	public List getINewsSystems() {
		// Returns a fixed-size list over a copied array, so later registrations do not show in it.
		if (systems != null)
			return Arrays.asList(((IINewsSystem[]) systems.values().toArray(
					new IINewsSystem[0])));
		else
			return null;
	}

	/**
	 * Gets the <b>singleton</b> instance of this class.
	 * 
	 * @return - singleton reference
	 */
	public static INewsBuilder getInstance() {
		// Created on the first call; later calls return the same instance.
		if (instance == null)
			instance = new INewsBuilder();
		return instance;
	}

	/**
	 * <p>
	 * Reads the systems defined in the given XML configuration file. For each
	 * system, gets its list of servers, creates an <i>FTPMirror</i> with these
	 * servers, an <i>FTPConnectionManager</i> for the mirror and finally an
	 * <i>INewsSystemImpl</i> which is registered under the system name.
	 * </p>
	 * 
	 * @param configFile -
	 *            the configuration file
	 * @throws ConfigurationException
	 */
	public void configure(File configFile) throws ConfigurationException {
		// Any exception leaving configure is logged and then rethrown.
		try {
			// Don't allow this to run more than once!
			if (configured) {
				ConfigurationException ce = new ConfigurationException(
						Messages.getMessage("INewsBuilder.alreadyConfigured")); //$NON-NLS-1$
				throw ce;
			}
			if (!configFile.exists()) {
				ConfigurationException ce = new ConfigurationException(
						Messages.getMessage("INewsBuilder.noConfigFile")); //$NON-NLS-1$
				throw ce;
			}
			try {
				XMLConfiguration config = new XMLConfiguration(configFile);

				// for every system, get its server list and create the system
				List systemList = config.getList("system[@name]"); //$NON-NLS-1$

				if (systemList != null) {

					// The count comes from the list of name attributes; each index s selects the
					// s-th system element.
					for (int s = 0; s < systemList.size(); s++) {

						HierarchicalConfiguration sUnderConfig = config
								.configurationAt("system(" + s + ")"); //$NON-NLS-1$ //$NON-NLS-2$

						List serverList = sUnderConfig
								.getList("server[@host]"); //$NON-NLS-1$
						// Stays null only if getList returns null, and the mirror then receives
						// null as its server list.
						ArrayList configServers = null;
						if (serverList != null) {
							configServers = new ArrayList(serverList.size());
							for (int i = 0; i < serverList.size(); i++) {
								// Each server element becomes an FTPServer bean, which BeanHelper
								// builds from that element's declaration.
								XMLBeanDeclaration bDecl = new XMLBeanDeclaration(
										sUnderConfig, "server(" + i + ")"); //$NON-NLS-1$ //$NON-NLS-2$
								FTPServer server = (de.calvito.inews.ftp.FTPServer) BeanHelper
										.createBean(bDecl,
												FTPServer.class);
								configServers.add(server);
							}
						}
						// A missing or empty name stops configuration, and systems put before it
						// stay in the table.
						String name = sUnderConfig.getString("[@name]"); //$NON-NLS-1$
						// Test for empty name.
						if (name == null || name.length() == 0) {
							ConfigurationException ce = new ConfigurationException(
									Messages
											.getMessage("INewsBuilder.configurationFileError") //$NON-NLS-1$
											+ Messages
													.getMessage("INewsBuilder.uniqueName")); //$NON-NLS-1$
							throw ce;
						}
						String strConns = sUnderConfig
								.getString("[@maxConnections]"); //$NON-NLS-1$
						int maxConns = -1;
						try {
							// A missing attribute gives null, and parseInt(null) also throws
							// NumberFormatException, so maxConnections is required.
							maxConns = Integer.parseInt(strConns);
						} catch (NumberFormatException e) {
							ConfigurationException ce = new ConfigurationException(
									Messages
											.getMessage("INewsBuilder.configurationFileError") //$NON-NLS-1$
											+ Messages
													.getMessage("INewsBuilder.maxConInteger") + name); //$NON-NLS-1$
							throw ce;
						}
						de.calvito.inews.ftp.FTPMirror system = new de.calvito.inews.ftp.FTPMirror(
								name, configServers);
						system.setMaxConnections(maxConns);
						FTPConnectionManager cm = new FTPConnectionManager(
								system);
						INewsSystemImpl sys = new INewsSystemImpl(name, cm);
						systems.put(name, sys);
					}
				}
				// Set only after every system was read, so a failure part way leaves this false
				// and configure may run again.
				configured = true;
			} catch (ConfigurationException e) {
				// The caller learns that configuration failed.
				throw e;
			}
		} catch (Exception e) {
			InewsLogging.getInstance().logException(this, e);
			throw e;
		}
	}

	public boolean isConfigured() {
		return configured;
	}
}
