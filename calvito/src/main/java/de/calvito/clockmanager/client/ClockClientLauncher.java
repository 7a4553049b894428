/*
 * Entry point of the clock client. It reads factory URLs from clientconf.xml in the working
 * directory, builds a ClockClient from them, sets the system look and feel and opens a
 * ClockClientFrame. Failures along the way do not stop the launch: the last recorded problem is
 * logged and shown in the frame as an error message, and the frame may receive a null client.
 */
package de.calvito.clockmanager.client;

import de.calvito.clockmanager.client.view.ClockClientFrame;
import de.calvito.clockmanager.event.ClockMessage;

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

public class ClockClientLauncher {

    Logger logger = Logger.getLogger(getClass().getCanonicalName().toString());

    public ClockClientLauncher() {
        super();
    }

    public static void main(String[] args) {
        new ClockClientLauncher().launch();
    }

    public void launch() {
        String message = null;
        Exception e = null;

        // check the configuration file.
        File configurationFile = new File("clientconf.xml");
        // A missing file only records a message; loading is still attempted below and may replace
        // that message with its own.
        if (!configurationFile.exists()) {
            message = ClockClientMessages
                    .getMessage("ClockClientLauncher.configurationFileNotFound");
        }

        // declare the serverurls.
        String[] serverUrls = null;

        // try to load the server-urls
        if (configurationFile != null) {
            try {
                serverUrls = loadServerUrls(configurationFile);
            } catch (ConfigurationException e1) {
                message = ClockClientMessages
                        .getMessage("ClockClientLauncher.configuratinFileError");
                e = e1;
            }
        }

        // declare the clockclient.
        ClockClient clockClient = null;

        // try to create a clock-client.
        if (serverUrls != null) {
            // Skipped when loading the URLs failed, leaving clockClient null.
            try {
                clockClient = new ClockClient(serverUrls);
            } catch (RemoteException e1) {
                message = ClockClientMessages
                        .getMessage("ClockClientLauncher.remoteExceptionWhileCreatingCC");
                e = e1;
            }
        }

        // A look-and-feel failure is only logged as a warning and is not shown in the frame.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e1) {
            logger
                    .log(
                            Level.WARNING,
                            ClockClientMessages
                                    .getMessage("ClockClientLauncher.lookAndFeelException"),
                            e1);
        }

        ClockClientFrame clockClientFrame = new ClockClientFrame(clockClient);

        // check whether we had any exception.
        if (message != null) {
            logger.log(Level.SEVERE, message, e);
            clockClientFrame.onClockMessage(new ClockMessage(message,
                    ClockMessage.TYPE_ERROR));
        }

    }

    /**
     * Reads the url attribute of each clockserverfactory element in document order, e.g. two such
     * elements give a two-entry array; with no such elements the result is an empty array, not
     * null.
     */
    private String[] loadServerUrls(File configurationFile)
            throws ConfigurationException {
        XMLConfiguration configuration = new XMLConfiguration(
                configurationFile);
        // This list only supplies the element count; each URL is then read from its own
        // sub-configuration by index.
        List serverUrls = configuration.getList("clockserverfactory[@url]");
        ArrayList urlList = new ArrayList();
        if (serverUrls != null) {
            for (int i = 0; i < serverUrls.size(); i++) {
                HierarchicalConfiguration config = (HierarchicalConfiguration) configuration
                        .configurationAt("clockserverfactory(" + i + ")");
                urlList.add(config.getString("[@url]"));
            }
        }

        return (String[]) urlList.toArray(new String[] {});
    }
}
