package de.calvito.clockmanager;

import javax.swing.Icon;

/**
 * What a client sees of a clock server. getName is the key used to look the server up in a
 * factory.
 */
public interface ServerDescription {

    /**
     * Returns the name of the clock-server exposed by this factory.
     */
    public String getName();

    /**
     * Returns a text describing this clock-server.
     */
    public String getDescription();

    /**
     * Returns an icon that might be used to identify the server.
     */
    public Icon getIcon();
}
