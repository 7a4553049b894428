package de.calvito.clockmanager.inews;

import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.DefaultServerDescription;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.configuration.AbstractClockServerConfigurationReader;
import de.calvito.clockmanager.layout.ListLayoutSource;
import de.calvito.clockmanager.util.ClockUtil;
import de.calvito.inews.INewsBuilder;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Implementiert einen ConfigurationReader für die
 * INews-Integration.
 * 
 * Dieser ConfigurationReader erzeugt INewsClockServer, nicht jedoch deren
 * INews-Repräsentation. Diese ist Aufgabe von {@link INewsBuilder} und muss
 * über dessen Konfigurationsfunktionen eingestellt werden.
 */
public class INewsConfigurationReader
	extends AbstractClockServerConfigurationReader {

	/**
	 * Both stay null if the builder could not be configured. getClockServer then returns null and
	 * getDescription throws NullPointerException.
	 */
	List clockServers = null;
	
	Hashtable descriptions = null;
	/**
	 * Konstruiert ein <code>INewsConfigurationReader</code> für eine
	 * bereits gelesene {@link org.apache.commons.configuration.HierarchicalConfiguration}. 
	 * <br>
	 * Im Erfolgsfall erzeugt der
	 * Reader dann aus der übergebenen Konfiguration alle relevanten
	 * Objekte.
	 * 
	 * @param config	Konfiguration, die dekodiert werden soll.
	 */
	public INewsConfigurationReader(HierarchicalConfiguration config)
		throws ConfigurationException, NullPointerException {
		super(config);
		try {
			INewsBuilder iNewsBuilder = INewsBuilder.getInstance();
			// Only an unconfigured builder is configured here, from "inewsconf.xml" appended
			// directly to the home directory string, without a separator.
			if (!iNewsBuilder.isConfigured()) {				
				// Versuche, den Standard-Builder zu konfigurieren
				iNewsBuilder.configure(new File(ClockUtil.getHomeDirectory()+"inewsconf.xml"));
			}
		} catch (ConfigurationException e) {
			logger.log(Level.SEVERE, MessageBundle.getMessage("INewsConfigurationReader.exceptionBuilderConf"), e); //$NON-NLS-1$
			// Skips initialize, so this reader holds no servers.
			return;
		}
		initialize();
	}


	/**
	 * Nicht implementiert; wirft immer eine
	 * <code>UnsupportedOperationException</code>.
	 */
	@Override
	public ListLayoutSource getClientLayout(IClockServer server) {		
		throw new UnsupportedOperationException(MessageBundle.getMessage("INewsConfigurationReader.notImplemented")); //$NON-NLS-1$
	}

	/**
	 * Liefert die vollständige Liste der aus der Konfiguration
	 * erzeugten INewsClockServer-Instanzen zurück.
	 * 
	 * @see IClockServer
	 */
	@Override
	public List getClockServer() {
		return clockServers;
	}


	@Override
	public ServerDescription getDescription(IClockServer cs) {

		// Returns null for servers not created by this reader.
		return (ServerDescription) descriptions.get(cs);
	}


	/*
	 * Initialisiert alle für diesen ConfigurationReader relevanten Attribute und Listen (descriptions, clockServers).
	 */
	private void initialize() throws ConfigurationException {
		descriptions = new Hashtable();
		
		clockServers = new ArrayList();
		// One server per "clockserver" element, built from its system, queue and message
		// attributes.
		List servers = configuration.configurationsAt("clockserver");
		
		Iterator it = servers.iterator();
		while (it.hasNext()) {
			HierarchicalConfiguration sconf = (HierarchicalConfiguration)it.next();
			String iNewsSystem = sconf.getString("[@system]");
			String queue = sconf.getString("[@queue]");
			// Der Timingmode wird nicht aus der Konfiguration gelesen.
			int timingMode = 1;
			try {
				INewsClockServer inews = new INewsClockServer(iNewsSystem,queue, timingMode);

				String desc = sconf.getString("[@message]");
				// The description id is the server's hashCode as decimal text.
				DefaultServerDescription dsc = new DefaultServerDescription(Integer.toString(inews.hashCode()), desc);
				descriptions.put(inews, dsc);
				clockServers.add(inews);
				
			} catch (RemoteException e) {
				// One failing server aborts the whole read; servers added before it stay in the
				// list.
				throw new ConfigurationException(MessageBundle.getMessage("INewsConfigurationReader.exceptionCreatingCS"), e);
			}
		}
	}


}
