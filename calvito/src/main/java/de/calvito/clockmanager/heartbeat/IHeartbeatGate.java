/*
 * Lets the publisher skip beats. While isEnabled returns false, sendHeartbeat sends nothing and
 * the beat counter does not advance.
 */
package de.calvito.clockmanager.heartbeat;

public interface IHeartbeatGate
{
    public abstract boolean isEnabled();
}
