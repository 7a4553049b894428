/*
 * Checks ConfigurationLoader on files written through TestSupport. It reads the factory's name and
 * port, and builds one reader per clockserverconfiguration element from its factoryclass. It also
 * checks the error messages for a non-numeric port, an unknown class and a class that is not a
 * reader, and that VersionInfo builds its version string from injected properties.
 */
package de.calvito.clockmanager.configuration;

import static de.calvito.TestSupport.configuration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class ConfigurationLoaderTest {

	/**
	 * Only the opening tag; each test closes it after adding its clockserver elements.
	 */
	static final String READER = "<clockserverconfiguration factoryclass='" + TestReader.class.getName() + "'>";

	/**
	 * Returns the ConfigurationException's message, and fails the test if loading succeeds.
	 */
	static String loadError(String elements) throws Exception {
		try {
			ConfigurationLoader.readClockServerReaders(configuration(elements));
		} catch (ConfigurationException e) {
			return e.getMessage();
		}
		fail("the configuration is wrong");
		return null;
	}

	@Test
	public void readsNamePortAndReaders() throws Exception {
		File file = configuration("<clockserverfactory name='Daemon' port='1095'/>" + READER
				+ "<clockserver message='One'/></clockserverconfiguration>" + READER
				+ "<clockserver message='Two'/><clockserver message='Three'/></clockserverconfiguration>");
		assertEquals("Daemon", ConfigurationLoader.getServerName(file));
		assertEquals(1095, ConfigurationLoader.getPort(file));
		List<ClockServerConfigurationReader> readers = ConfigurationLoader.readClockServerReaders(file);
		assertEquals(2, readers.size());
		assertEquals(1, readers.get(0).getClockServer().size());
		assertEquals(2, readers.get(1).getClockServer().size());
		// Readers and servers keep document order: the second reader's second server is the one
		// described "Three".
		assertEquals("Three", readers.get(1).getDescription(readers.get(1).getClockServer().get(1)).getMessage());
	}

	@Test
	public void rejectsAPortThatIsNoNumberAndReadersThatCannotBeMade() throws Exception {
		try {
			ConfigurationLoader.getPort(configuration("<clockserverfactory name='Daemon' port='x'/>"));
			fail("no port number");
		} catch (ConfigurationException e) {
			assertEquals(ConfigurationMessages.getMessage("Configuration.cannotReadPortNumber"), e.getMessage());
		}
		// The message is the localized prefix followed by the class name as written in the file.
		assertEquals(ConfigurationMessages.getMessage("Configuration.factoryException") + "no.such.Reader",
				loadError("<clockserverconfiguration factoryclass='no.such.Reader'/>"));
		// A class that exists but cannot serve as a reader gives the instance error, not the
		// factory error.
		String notAReader = "org.apache.commons.configuration.HierarchicalConfiguration";
		assertEquals(ConfigurationMessages.getMessage("Configuration.factoryInstanceException") + notAReader,
				loadError("<clockserverconfiguration factoryclass='" + notAReader + "'/>"));
	}

	@Test
	public void versionNamesTheTagAlsoAtTheEndOfTheUrl() {
		Properties version = new Properties();
		version.setProperty(VersionInfo.REVURL_KEY, "https://svn.example/ClockManager/tags/R2_0");
		version.setProperty(VersionInfo.REVISION_KEY, "42");
		// The static properties are replaced so getVersion reads these values, and they are reset
		// in finally so they do not stay for later calls.
		VersionInfo.properties = version;
		try {
			// The tag R2_0 is taken from the last segment of the URL and joined with " rev. " and
			// the revision 42.
			assertEquals("R2_0 rev. 42", VersionInfo.getVersion());
		} finally {
			VersionInfo.properties = null;
		}
	}
}
