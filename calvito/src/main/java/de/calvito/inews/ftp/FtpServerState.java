/*
 * Holds a server's status as one of four codes and notifies Observers, passing itself, whenever
 * the code changes; subclasses also supply FTP connections. The state starts at -1, which matches
 * none of the codes, so the first set to any code notifies.
 */
package de.calvito.inews.ftp;

import java.util.Observable;

public abstract class FtpServerState extends Observable implements FtpConnectionProvider {

    public static final int FTP_SERVER_ONLINE = 1;
    public static final int FTP_SERVER_OFFLINE = 2;
    public static final int FTP_SERVER_DOWN = 0;
    public static final int FTP_SERVER_NO_DEVICES = 3;

    private int serverState = -1;

    public int getServerState() {
        return serverState;
    }

    protected void setServerState(int serverState) {
        if (this.serverState != serverState) {
            this.serverState = serverState;
            setChanged();
            notifyObservers(this); // Notify all observer
        }
    }
}
