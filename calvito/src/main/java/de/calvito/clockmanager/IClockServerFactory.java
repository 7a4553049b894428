/*
 * Remote contract clients use to find clock servers by name, list the descriptions of available
 * servers and request client layouts.
 */
package de.calvito.clockmanager;

import de.calvito.clockmanager.layout.ListLayoutSource;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IClockServerFactory extends Remote {

    public IClockServer getClockServer(String name) throws RemoteException;

    public List getClockServerDescription() throws RemoteException;

    public ListLayoutSource getClientLayout() throws RemoteException;

    public ListLayoutSource getClientLayout(String name)
            throws RemoteException;
}
