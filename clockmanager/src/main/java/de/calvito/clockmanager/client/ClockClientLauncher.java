package de.calvito.clockmanager.client;

import de.calvito.clockmanager.client.frame.ClockClientFrame;
import de.calvito.clockmanager.event.StatusMessage;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Launches a {@link ClockClient} using the configuration found in the
 * <code>clientconf.xml</code>, that needs to exist in the working directory.
 */
public class ClockClientLauncher {

	Logger logger;

	/**
	 * Creates a new launcher, expecting the <code>clientconf.xml</code>-file
	 * to be present in the working directory.
	 */
	public ClockClientLauncher() {
		logger = Logger.getLogger(this.getClass().getCanonicalName().toString());
	}

	/**
	 * Launches a {@link ClockClient}. An optional command line parameter can be
	 * used to identify a clock server description.
	 * 
	 * @param args
	 *            a clock server id, optional
	 */
	public static void main(String[] args) {
		ClockClientLauncher ccf = new ClockClientLauncher();

		if (args.length > 0) {
			ccf.launch(args[0]);
		}
		else {
			ccf.launch((String) null);
		}
	}

	/**
	 * Launches a ClockClientFrame, where an ID of an IClockServer can be
	 * provided
	 * 
	 * @param clockServerDescriptionMessage
	 *            the id of the clockserver, as provided in descriptions
	 */
	public void launch(String clockServerDescriptionMessage) {
		String errorMessage = null;
		Exception theException = null;

		// A relative path, resolved against the working directory.
		File confFile = new File("clientconf.xml");
		// A missing file only records this message; loading is still attempted, and its error
		// replaces this one.
		if (!confFile.exists()) {
			errorMessage = Messages.getString("ClockClientLauncher.configurationFileNotFound");
		}

		String[] factoryUrls = null;
		if (confFile != null) {
			try {
				factoryUrls = loadFactoryUrls(confFile);
			}
			catch (ConfigurationException cfe) {
				errorMessage = Messages.getString("ClockClientLauncher.configuratinFileError");
				theException = cfe;
			}
		}
		// Stays null when configuration or construction failed; the frame is still created and
		// receives the error as a status message.
		ClockClient clientModel = null;
		if (factoryUrls != null) {
			try {
				clientModel = new ClockClient(factoryUrls);
			}
			catch (RemoteException e) {
				errorMessage = Messages.getString("ClockClientLauncher.remoteExceptionWhileCreatingCC");
				theException = e;
			}
		}
		// Set before the frame is built so its components pick up this look and feel.
		try { // use the system look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			logger.log(Level.WARNING, Messages.getString("ClockClientLauncher.lookAndFeelException"), e);
		}

		ClockClientFrame ccf = new ClockClientFrame(clientModel, clockServerDescriptionMessage);

		if (errorMessage != null) {
			logger.log(Level.SEVERE, errorMessage, theException);
			StatusMessage m = new StatusMessage(errorMessage, StatusMessage.LEVEL_ERROR);
			ccf.messageReceived(m);
		}
	}

	/**
	 * Loads a clock server client configuration file from the given file and
	 * fetches all available clock server factory URLs.
	 * 
	 * @param fileCfg
	 *            the configuration file (e.g., <code>clientconf.xml</code>)
	 * @return a String[] of all configured clock server factory RMI URLs
	 */
	private String[] loadFactoryUrls(File fileCfg) throws ConfigurationException {

		final XMLConfiguration config = new XMLConfiguration(fileCfg);
		// Used only for its size. Index i counts all clockserverfactory elements, so this lines up
		// only when each of them has a url attribute.
		List positions = config.getList("clockserverfactory[@url]");
		ArrayList<String> urls = new ArrayList<String>();
		if (positions != null) {
			for (int i = 0; i < positions.size(); i++) {
				HierarchicalConfiguration csfElement = config.configurationAt("clockserverfactory(" + i + ")");
				String url = csfElement.getString("[@url]");
				urls.add(url);
			}
		}
		// Empty array when no factory is configured; the client then has no factory to try.
		return urls.toArray(new String[0]);
	}
}
