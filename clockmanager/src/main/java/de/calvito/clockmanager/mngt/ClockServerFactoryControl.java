/*
 * Runs the clock-server daemon and exposes it for management over JMX. main builds a control for
 * the default configuration file and calls launch, which copies that file into the system
 * directory, starts an RMI registry on the configured port, registers this object as an MXBean
 * with an RMI connector and then calls startFactory. startFactory binds a ClockServerFactory under
 * the configured server name and registers every clock server the configuration readers produce.
 * The MXBean operations shutdown, start, restart and destroy then drive the factory through the
 * state field, and destroy also ends launch's wait loop so the process can exit.
 */
package de.calvito.clockmanager.mngt;

import de.calvito.clockmanager.ClockServerFactory;
import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.configuration.ClockServerConfigurationReader;
import de.calvito.clockmanager.configuration.ConfigurationLoader;
import de.calvito.clockmanager.configuration.VersionInfo;
import de.calvito.clockmanager.ClockServerDescription;
import de.calvito.clockmanager.license.License;
import de.calvito.clockmanager.util.FileUtils;
import de.calvito.clockmanager.util.RegistryUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.configuration.ConfigurationException;

public class ClockServerFactoryControl implements ClockServerFactoryControlMXBean {

    public final static int NOT_STARTED = 0;

    public final static int STOPPED = 1;

    public final static int RUNNING = 2;

    /**
     * Holds NOT_STARTED, STOPPED or RUNNING; shutdown and startFactory use it to turn repeated
     * calls into no-ops.
     */
    private int state;

    ClockServerFactory factory;

    /**
     * Set only by launch, so shutdown and startFactory depend on launch having created the
     * registry first.
     */
    Registry registry;

    /**
     * launch repoints this at the copy in the system directory, so every later read of the server
     * name or the clock-server readers uses the copy.
     */
    File configFile;

    Logger logger;

    // wird durch destroy() gesetzt und beendet die Hauptschleife in launch()
    volatile boolean destroyed = false;

    /**
     * Wraps a factory that already runs, so the state starts as RUNNING and a later shutdown acts
     * on it at once.
     */
    public ClockServerFactoryControl(ClockServerFactory f, File configFile) {
        this(configFile);
        factory = f;
        state = RUNNING;
    }

    private ClockServerFactoryControl(File configFile) {
        logger = Logger.getLogger(getClass().getCanonicalName().toString());
        this.configFile = configFile;
        state = NOT_STARTED;
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#getClockServers()
     */
    @Override
    public String getClockServers() {
        final StringBuilder sb = new StringBuilder();
        // With two descriptions "A" and "B" the result is the cSAttached text, then "2): ", a line
        // break, "- A" and "- B", each on its own line; a null or empty list gives the
        // noClockServersAttached text instead.
        final List<ClockServerDescription> descriptions = factory.getClockServerDescription();
        if (descriptions == null || descriptions.size() == 0) {
            sb.append( Messages.getString("ClockServerFactoryControl.noClockServersAttached")); //$NON-NLS-1$
        } else {
            sb.append( Messages.getString("ClockServerFactoryControl.cSAttached")); //$NON-NLS-1$
            sb.append(descriptions.size());
            sb.append("): \n"); //$NON-NLS-1$
            for (final ClockServerDescription ds : descriptions) {
                sb.append("- "); //$NON-NLS-1$
                sb.append(ds.getMessage());
                sb.append("\n"); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#getLicense()
     */
    @Override
    public String getLicense() {
        return License.expirationString();
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#getVersion()
     */
    @Override
    public String getVersion() {
        return new StringBuilder(Messages.getString("ClockServerFactoryControl.clockServerString")).append(VersionInfo.getVersion()).toString();
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#shutdown()
     */
    @Override
    public void shutdown() {
        // Calling shutdown twice, or before any start, does nothing.
        if (state == STOPPED || state == NOT_STARTED) {
            return;
        }
        // Remote Objekte
        factory.unbindAll();
        // ClockServerFactory
        String name;
        try {
            name = ConfigurationLoader.getServerName(configFile);
        } catch (final ConfigurationException e1) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRMIName") +configFile.getName(), e1); //$NON-NLS-1$
            // The clock servers are unbound already, so the factory no longer runs.
            state = STOPPED;
            return;
        }
        // Any failure to unbind the factory name is only logged; the state still becomes STOPPED,
        // so a later start is allowed.
        try {
            registry.unbind(name);

        } catch (final AccessException e) {
            logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionShutdown"), e); //$NON-NLS-1$
        } catch (final RemoteException e) {
            logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionShutdown"), e); //$NON-NLS-1$
        } catch (final NotBoundException e) {
            logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionShutdown"), e); //$NON-NLS-1$
        }
        logger.log(Level.INFO, Messages.getString("ClockServerFactoryControl.csfStopped")); //$NON-NLS-1$
        state = STOPPED;
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#start()
     */
    @Override
    public void start() {
        startFactory();
    }

    /**
     * startet ClockServerFactory
     * @return
     *        true -> alles ok
     *        false -> Fehler
     */
    private boolean startFactory() {

        // A factory that already runs is left alone, and the result reports that nothing was
        // started.
        if (this.state == RUNNING) { //schon gestartet
            return false;
        }

        // License.removeLicense runs before every validity check, and startFactory goes on only
        // when License.isValid returns true.
        License.removeLicense();

        if (!License.isValid()) { //Kein Lizenz oder nicht mehr gültig
            logger.log(Level.SEVERE, License.expirationString());
            return false;
        }
        try {
            // Each start builds a new factory object over the same registry, replacing any earlier
            // one in the field.
            factory = new ClockServerFactory(registry);
        } catch (final RemoteException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCreatingCSF"), e); //$NON-NLS-1$
            return false;
        }
        String name;
        try {
            name = ConfigurationLoader.getServerName(configFile);
        } catch (final ConfigurationException e1) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionReadingCSFconf") + configFile.getName(), e1); //$NON-NLS-1$
            return false;
        }
        try {
            // AlreadyBoundException is caught here when the name is still bound from an earlier
            // start, and the start is then refused.
            registry.bind(name, factory);
        } catch (final AccessException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegistryBinding"), e); //$NON-NLS-1$
            return false;
        } catch (final RemoteException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegistryBinding"), e); //$NON-NLS-1$
            return false;
        } catch (final AlreadyBoundException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegistryBinding"), e); //$NON-NLS-1$
            return false;
        }

        // ClockServer
        try {
            // Liest die ClockServer-Konfigurationen aus der Konfigurationsdatei
            final List<ClockServerConfigurationReader> facts = ConfigurationLoader.readClockServerReaders(configFile);
            for (final ClockServerConfigurationReader reader : facts) {
                List<IClockServer> clockServerList;
                try {
                    // A reader whose clock servers cannot be read is logged and skipped, and the
                    // next reader is tried.
                    clockServerList = reader.getClockServer();
                } catch (ConfigurationException e) {
                    logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCSReading"), e); //$NON-NLS-1$
                    continue;
                }
                for (final IClockServer clockServer : clockServerList) {
                    ClockServerDescription description;
                    try {
                        // A clock server without a readable description is skipped, while the
                        // others of the same reader are still registered.
                        description = reader.getDescription(clockServer);
                    } catch (ConfigurationException e) {
                        logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCSReading"), e); //$NON-NLS-1$
                        continue;
                    }
                    try {
                        // A failed registration is only logged, so the factory can reach RUNNING
                        // with fewer clock servers than configured.
                        factory.register(clockServer, description, null);
                    } catch (final AccessException e) {
                        logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCSBinding") + description.getMessage(), e); //$NON-NLS-1$
                    } catch (final RemoteException e) {
                        logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCSBinding") + description.getMessage(), e); //$NON-NLS-1$
                    }
                }
            }
        } catch (final ConfigurationException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCSReading"), e); //$NON-NLS-1$
            // The factory is unbound again, so that a later start can bind it.
            try {
                registry.unbind(name);
            } catch (final Exception e2) {
                logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionShutdown"), e2); //$NON-NLS-1$
            }
            return false;
        }
        // State changes to RUNNING only here, after the factory is bound and the reader list has
        // been read.
        state = RUNNING;
        logger.log(Level.INFO, Messages.getString("ClockServerFactoryControl.csStarted")); //$NON-NLS-1$
        return true;
    }

    /** Stoppt den Clock Server und startet ihn neu
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#restart()
     */
    @Override
    public void restart() {
        // From NOT_STARTED, shutdown returns at once, so restart acts like a plain start.
        shutdown();
        start();
    }

    /** Schmeisst Referenzen auf Clockserver weg und bereitet ihn zum L&ouml;schen vor
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#destroy()
     */
    @Override
    public void destroy() {
        // shutdown runs before the factory reference is dropped, because it calls unbindAll on
        // that factory; setting destroyed afterwards lets launch leave its loop within one 5000 ms
        // sleep.
        shutdown();
        factory = null;
        destroyed = true;
    }

    /* (non-Javadoc)
     * @see de.calvito.clockmanager.mngt.ClockServerFactoryControlMXBean#getState()
     */
    @Override
    public String getState() {
        // Any value other than the three constants gives null.
        switch (state) {
        case NOT_STARTED:
            return Messages.getString("ClockServerFactoryControl.csNotStarted"); //$NON-NLS-1$
        case STOPPED:
            return Messages.getString("ClockServerFactoryControl.stopped"); //$NON-NLS-1$
        case RUNNING:
            return Messages.getString("ClockServerFactoryControl.running"); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Runs launch on the calling thread, so System.exit(0) is reached only after launch returns,
     * either on an early error or after destroy.
     */
    public static void main(String[] args) {
        // Startet Standardkonfiguration
        final ClockServerFactoryControl control = new ClockServerFactoryControl(new File(FileUtils.getHomeDirectory() + "clockconf.xml")); //$NON-NLS-1$
        control.launch();
        System.exit(0);
    }

    /**
     * Hauptschleife des Dienstes
     * Uebergebene Konfigurationsdatei wird ins system-Verzeichnis kopiert,
     * danach werden Registry, JMX und die Factory gestartet
     */
    private void launch() {
        // A missing file ends the launch before anything is copied or started.
        if (!configFile.exists()) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.noConfFile") + configFile.toString()); //$NON-NLS-1$
            return;
        }
        logger.log(Level.INFO, Messages.getString("ClockServerFactoryControl.startingConfiguration") + configFile.toString()); //$NON-NLS-1$

        // --- kopiere Datei
        final File targetConf = new File(FileUtils.getHomeDirectory() + "system" + System.getProperty("file.separator") + "clockconf.xml"); //$NON-NLS-1$
        try {
            FileUtils.copyFile(configFile, targetConf);
        } catch (final IOException e2) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.fileCopyException") + configFile.toString() + " -> " + targetConf.toString(), e2); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        configFile = targetConf;
        int port;
        try {
            // The configured port serves both the RMI registry and, below, the JMX connector
            // address.
            port = ConfigurationLoader.getPort(configFile);
        } catch (final ConfigurationException e1) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.cannotReadPort") + configFile.getName(), e1); //$NON-NLS-1$
            return;
        }

        // --- Registry Port-- -
        if (RegistryUtils.isRegistryAvailable(port)) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.registryPortInUse") + port); //$NON-NLS-1$
            return;
        }
        try {
            registry = RegistryUtils.getOrCreateRegistry(port);
            logger.log(Level.INFO, Messages.getString("ClockServerFactoryControl.registryStarted") + port); //$NON-NLS-1$
        } catch (final Exception e1) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.cannotCreateRegistry") + port + ".", e1); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // --- JMX
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name;
        try {
            // The fixed name allows one such MXBean per JVM; a second registration ends with
            // InstanceAlreadyExistsException below.
            name = new ObjectName("de.calvito.clockmanager:type=ClockServerFactory"); //$NON-NLS-1$
        } catch (final MalformedObjectNameException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCreatingCSControl"), e); //$NON-NLS-1$
            return;
        } catch (final NullPointerException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionCreatingCSControl"), e); //$NON-NLS-1$
            return;
        }

        JMXConnectorServer cs = null;
        try {
            // This object becomes visible to JMX clients before the factory starts, so getState
            // reports the NOT_STARTED text until startFactory succeeds.
            mbs.registerMBean(this, name);
        } catch (final InstanceAlreadyExistsException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegisteringCSFControl"), e); //$NON-NLS-1$
            return;
        } catch (final MBeanRegistrationException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegisteringCSFControl"), e); //$NON-NLS-1$
            return;
        } catch (final NotCompliantMBeanException e) {
            logger.log(Level.SEVERE, Messages.getString("ClockServerFactoryControl.exceptionRegisteringCSFControl"), e); //$NON-NLS-1$
            return;
        }

        // RMI Connector Server für JConsole
        try {
            final JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/ClockServerFactoryControl"); //$NON-NLS-1$ //$NON-NLS-2$
            cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
            cs.start();
            logger.log(Level.INFO, Messages.getString("ClockServerFactoryControl.jmxConnectorStarted") + url); //$NON-NLS-1$
        } catch (final MalformedURLException e) {
            // Only the remote console is lost: the factory starts all the same.
            logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionRegisteringCSFConnector") + Messages.getString("ClockServerFactoryControl.jconsoleOnly"), e); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (final IOException e) {
            logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionRegisteringCSFConnector") + Messages.getString("ClockServerFactoryControl.jconsoleOnly"), e); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // --- Start Clock Server Factory
        if (!startFactory()) {
            return;
        }

        // The loop only waits; the factory's clock servers work in RMI threads, and destroy ends
        // the loop by setting the volatile flag.
        while (!destroyed) {
            try {
                Thread.sleep(5000);
            } catch (final InterruptedException e) {
                // An interrupt is only logged; the loop keeps waiting until destroyed is set.
                logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionGeneral"), e); //$NON-NLS-1$
            }
        }

        // cs stays null when the connector could not be created, and then nothing needs stopping.
        if (cs != null) {
            try {
                cs.stop();
            } catch (final IOException e) {
                logger.log(Level.WARNING, Messages.getString("ClockServerFactoryControl.exceptionStoppingConnectorService"), e); //$NON-NLS-1$
            }
        }
    }
}
