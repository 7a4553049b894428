package de.calvito.clockmanager.configuration;

import de.calvito.clockmanager.IClockServer;
import de.calvito.clockmanager.ServerDescription;
import de.calvito.clockmanager.layout.ListLayoutSource;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Base class for all factories for clockservers.
 */
public abstract class AbstractClockServerConfigurationReader
{
    protected HierarchicalConfiguration configuration;
    protected Logger logger;
    
    /**
     * A null configuration is rejected at once, so subclasses can use the field without checking
     * it.
     */
    public AbstractClockServerConfigurationReader(HierarchicalConfiguration configuration) throws NullPointerException
    {
        if (configuration == null)
            throw new NullPointerException(ConfigurationMessages.getMessage("AbstractClockServerConfigurationReader.nullPointer"));
        // The logger is named after the concrete subclass. getCanonicalName is null for anonymous
        // and local classes, so such subclasses fail here with NullPointerException.
        logger = Logger.getLogger(this.getClass().getCanonicalName().toString());
        this.configuration = configuration;
    }
    
    /**
     * get the description of the configuration
     * @param server the clockserver on which the description is based
     * @return the description
     */
    public abstract ServerDescription getDescription(IClockServer server)throws ConfigurationException;
    
    public abstract List getClockServer()throws ConfigurationException;
    
    /**
     * Get the default layout
     * @return the layout
     */
    public abstract ListLayoutSource getClientLayout(IClockServer server);
    
}
