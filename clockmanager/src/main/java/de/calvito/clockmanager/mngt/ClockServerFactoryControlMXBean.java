package de.calvito.clockmanager.mngt;

/**
 * Definiert alle Methoden, die über mbeanserver anwendbar sind
 */
public interface ClockServerFactoryControlMXBean {

    public String getClockServers();

    public String getLicense();

    public String getVersion();

    public String getState();

    public void shutdown();

    public void start();

    public void restart();

    public void destroy();
}
