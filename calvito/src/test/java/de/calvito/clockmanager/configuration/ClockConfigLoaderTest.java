/*
 * Checks the ConfigurationException messages ClockConfigLoader gives for faulty configuration
 * files. file wraps an XML fragment in a clockconfiguration root, writes it as UTF-8 to a
 * temporary file deleted on exit and returns that file. loadError loads server configurations from
 * such a file and returns the exception's message, failing the test when nothing is thrown. The
 * cases are a port that is no number or is absent, factory classes that do not exist or cannot be
 * used, and a class that takes a HierarchicalConfiguration but is no reader.
 */
package de.calvito.clockmanager.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.configuration.ConfigurationException;
import org.junit.Test;

public class ClockConfigLoaderTest {

	static File file(String xml) throws Exception {
		File file = File.createTempFile("clockconf", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<clockconfiguration>" + xml + "</clockconfiguration>").getBytes("UTF-8"));
		return file;
	}

	static String loadError(String xml) throws Exception {
		try {
			ClockConfigLoader.loadServerConfigurations(file(xml));
		} catch (ConfigurationException e) {
			return e.getMessage();
		}
		fail("the configuration is wrong");
		// fail always throws, so this return is never reached; the method only needs it to
		// compile.
		return null;
	}

	@Test
	public void rejectsAPortThatIsNoNumber() throws Exception {
		// Both a port of "10x" and no port attribute at all must give the same
		// cannotReadPortNumber message.
		for (String factory : new String[] { "<clockserverfactory name='F' port='10x'/>", "<clockserverfactory name='F'/>" }) {
			try {
				ClockConfigLoader.getServerPort(file(factory));
				fail("no port number");
			} catch (ConfigurationException e) {
				assertEquals(ConfigurationMessages.getMessage("Configuration.cannotReadPortNumber"), e.getMessage());
			}
		}
	}

	@Test
	public void rejectsReadersThatCannotBeMade() throws Exception {
		// The message is the bundle text followed directly by the class name; a missing class and
		// java.lang.String both give factoryException.
		assertEquals(ConfigurationMessages.getMessage("Configuration.factoryException") + "no.such.Reader",
				loadError("<clockserverconfiguration factoryclass='no.such.Reader'/>"));
		assertEquals(ConfigurationMessages.getMessage("Configuration.factoryException") + "java.lang.String",
				loadError("<clockserverconfiguration factoryclass='java.lang.String'/>"));
		// It takes a HierarchicalConfiguration, but it is no reader.
		String notAReader = "org.apache.commons.configuration.HierarchicalConfiguration";
		assertEquals(ConfigurationMessages.getMessage("Configuration.factoryInstanceException") + notAReader,
				loadError("<clockserverconfiguration factoryclass='" + notAReader + "'/>"));
	}
}
