package de.calvito.clockmanager.heartbeat;

/**
 * Asked by the publisher before each round; false skips that heartbeat.
 */
public interface HeartbeatSource {
    public boolean sendHeartbeat();
}
