/*
 * Command-line JMX client that reads a port and server name from a configuration file, connects
 * over RMI to an MBean server on localhost, and then either prints the factory's status attributes
 * or invokes one named operation. main calls connect first, runs printStatus or invokeCommand only
 * if connect returns true, and then closes the connector. connect fills the shared fields that the
 * other methods read. Errors caught along the way are logged, not thrown.
 */
package de.calvito.clockmanager.mngt;

import de.calvito.clockmanager.configuration.ConfigurationLoader;
import de.calvito.clockmanager.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.configuration.ConfigurationException;

/**
 * @brief Client für ClockServerFactoryControl
 */
public class ClockServerFactoryControlClient {

    Logger logger = Logger.getLogger(getClass().getCanonicalName().toString());

    /**
     * Name of the factory MBean, built by connect and targeted by both printStatus and
     * invokeCommand.
     */
    ObjectName objectName;

    /**
     * Remote MBean server taken from connector; usable only after connect returned true.
     */
    MBeanServerConnection connection;

    JMXConnector connector;

    /**
     * Port read from the config file, used both in the service URL and in the status header.
     */
    int registryPort;

    /**
     * Shown only in the status header; the connection itself always goes to localhost.
     */
    String registryName;

    ClockServerFactoryControlClient() {
    }

    // ---------------------------------------------------------------------------
    /**
     * Client für ClockServerFactoryControl
     */
    public static void main(String[] args) {

        final ClockServerFactoryControlClient csfcc = new ClockServerFactoryControlClient();

        // The path is the home directory string with "system", a separator and the file name
        // appended directly. If connect fails, nothing else runs and there is no connector to
        // close.
        if (csfcc.connect(new File(FileUtils.getHomeDirectory() + "system" + System.getProperty("file.separator") + "clockconf.xml"))) { //$NON-NLS-1$

            // With no arguments the status is printed; otherwise only the first argument is used,
            // as the operation name.
            if (args == null || args.length == 0) {
                csfcc.printStatus();
            } else {
                csfcc.invokeCommand(args.length > 0 ? args[0] : null);
            }
            // The connection to the server is released once the command is done.
            try {
                csfcc.connector.close();
            } catch (final IOException e) {
                csfcc.logger.log(Level.WARNING, "", e);
            }
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Konnektet zum Server
     * 
     * @param configFile
     *            Konfigurationsdatei
     * @return Verbindung hergestellt ja/nein
     */
    private boolean connect(File configFile) {

        if (!configFile.exists()) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.noConfFile") + configFile.toString());
            return false;
        }

        // Both values must load; a failure reading either one aborts the connect.
        try {
            registryPort = ConfigurationLoader.getPort(configFile);
            registryName = ConfigurationLoader.getServerName(configFile);
        } catch (final ConfigurationException e1) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.noRegistryPort") + configFile.getName(), e1);
            return false;
        }

        // --- RMI Connector
        try {
            final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + registryPort + "/ClockServerFactoryControl");
            // A null environment map means no credentials are passed to the connector.
            connector = JMXConnectorFactory.connect(url, null);
            connection = connector.getMBeanServerConnection();
        } catch (final MalformedURLException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.noConToServer"), e);
            return false;
        } catch (final IOException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.noConToServer"), e);
            return false;
        }

        // This name must match the one under which the server registers the factory MBean.
        try {
            objectName = new ObjectName("de.calvito.clockmanager:type=ClockServerFactory");
        } catch (final MalformedObjectNameException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionCreatingObjectName"), e);
            return false;
        } catch (final NullPointerException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionCreatingObjectName"), e);
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------
    /**
     * Ruft entsprechende MBean-Operation auf
     * 
     * @param command
     *            MBean-Operation
     */
    private void invokeCommand(String command) {
        // Failures are only logged, so main still goes on to close the connector.
        try {
            // Null parameters and signature allow only operations without arguments, such as
            // shutdown, start, restart or destroy; any return value is discarded.
            connection.invoke(objectName, command, null, null);
        } catch (final InstanceNotFoundException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionInvoking") + command + " on " + objectName.getCanonicalName() + ".", e);
        } catch (final MBeanException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionInvoking") + command + " on " + objectName.getCanonicalName() + ".", e);
        } catch (final ReflectionException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionInvoking") + command + " on " + objectName.getCanonicalName() + ".", e);
        } catch (final IOException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControlClient.exceptionInvoking") + command + " on " + objectName.getCanonicalName() + ".", e);
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Gibt aktuellen Zustand des Servers aus
     */
    private void printStatus() {
        try {
            final StringBuffer buffer = new StringBuffer();
            // With server name clock1 and port 1099, the header reads "--- ", then the localized
            // status text, then "clock1:1099 ---".
            buffer.append("--- "); //$NON-NLS-1$
            buffer.append(Messages.getString("ClockServerFactoryControlClient.cSStatus")); //$NON-NLS-1$
            buffer.append(registryName);
            buffer.append(":");//$NON-NLS-1$
            buffer.append(registryPort);
            buffer.append(" ---\n"); //$NON-NLS-1$

            // getAttributes returns only the attributes it could read, so a failing attribute is
            // left out of the output instead of raising an exception.
            final AttributeList al = connection.getAttributes(objectName, new String[] { "License", "Version", "State", "ClockServers" });
            for (final Object o : al) {
                // Each list element is checked before the cast, so anything that is not an
                // Attribute is skipped.
                if (o instanceof Attribute) {
                    final Attribute attribute = (Attribute) o;
                    buffer.append(attribute.getName());
                    buffer.append(": ");
                    buffer.append(attribute.getValue());
                    buffer.append("\n");
                }
            }

            // The leading newline starts the block on its own line, below the log record's header.
            logger.log(Level.INFO, "\n" + buffer.toString());
        } catch (final InstanceNotFoundException e) {
            logger.log(Level.SEVERE, "", e);
        } catch (final ReflectionException e) {
            logger.log(Level.SEVERE, "", e);
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }
}
