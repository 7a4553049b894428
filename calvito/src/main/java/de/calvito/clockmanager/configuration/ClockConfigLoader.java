package de.calvito.clockmanager.configuration;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * helper class for loading a clockserver configuration from a configuration file
 * 
 */
public class ClockConfigLoader
{
    /**
     * get the name of the server from the configuration file
     * 
     * @param configFile the xml configuration file
     * @return the name of the server
     * @throws ConfigurationException
     */
    public static String getServerName(File configFile) throws ConfigurationException
    {
        // Each call parses the whole file again; nothing is cached between getServerName,
        // getServerPort and loadServerConfigurations.
        XMLConfiguration config = new XMLConfiguration(configFile);
        // Returns null when the attribute is missing.
        String name = config.getString("clockserverfactory[@name]");
        return name;
    }
    
    /**
     * get the port of the server from the configuration file
     * 
     * @param configFile the xml configuration file
     * @return the port of the server
     * @throws ConfigurationException
     */
    public static int getServerPort(File configFile) throws ConfigurationException
    {
        XMLConfiguration config = new XMLConfiguration(configFile);
        // A missing attribute yields null, which parseInt rejects like any non-numeric text, so
        // both end in the ConfigurationException below.
        String p = config.getString("clockserverfactory[@port]");
        int port;
        try
        {
            port = Integer.parseInt(p);
        }
        catch (NumberFormatException e)
        {
            // No range check is made, so values such as "0" or "70000" pass unchanged.
            throw new ConfigurationException(ConfigurationMessages.getMessage("Configuration.cannotReadPortNumber"));
        }
        return port;
    }
    
    /**
     * load the clockserver configurations from a configuration file as a list of configuration reader objects.
     * In the config file the clockserverfactory is referred by the entry (@factoryclass)
     * @param configFile the configuration file
     * @return a list of clockserver configurations
     * @throws ConfigurationException
     */
    public static List loadServerConfigurations(File configFile) throws ConfigurationException
    {
        List configuration = new ArrayList();
        XMLConfiguration config = new XMLConfiguration(configFile);
        
        // Only the size of this list is used; entry i is read again from the i-th
        // clockserverconfiguration element below. The returned readers keep the order of the file.
        List serverFactories = config.getList("clockserverconfiguration[@factoryclass]");
        if (serverFactories != null)
        {
            for (int i = 0; i < serverFactories.size(); i++)
            {

                HierarchicalConfiguration c = config.configurationAt("clockserverconfiguration(" + i + ")");
                String factoryClass = c.getString("[@factoryclass]");
                Class fClass;
                Constructor constructor = null;
                AbstractClockServerConfigurationReader reader = null;
                try
                {
                    fClass = Class.forName(factoryClass);
                    // Every factory class needs a public constructor taking exactly one
                    // HierarchicalConfiguration, which receives only its own element's subtree.
                    constructor = fClass.getConstructor(
                        new Class[] { HierarchicalConfiguration.class });
                }
                catch (Exception e)
                {
                    throw new ConfigurationException(ConfigurationMessages.getMessage("Configuration.factoryException")
                        + factoryClass, e);
                }
                try
                {
                    // A class that is not an AbstractClockServerConfigurationReader fails here
                    // with ClassCastException and is reported as an instance error. Exceptions
                    // from the constructor arrive wrapped in InvocationTargetException.
                    reader = (AbstractClockServerConfigurationReader)constructor.newInstance(new Object[] { c});

                }
                catch (Exception e)
                {
                    throw new ConfigurationException(ConfigurationMessages.getMessage("Configuration.factoryInstanceException")
                        + factoryClass, e);
                }
                // The first failing entry aborts the whole load, and no partial list is returned.
                configuration.add(reader);

            }
        }
        return configuration;
    }
}
