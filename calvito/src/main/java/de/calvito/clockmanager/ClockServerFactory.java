/*
 * Registry front end that binds clock servers into an RMI registry and keeps a list of their
 * descriptions for clients. registerClockServer binds a server under its description's name,
 * replacing any earlier binding and description of that name. getClockServer looks up a name and
 * returns the bound object only if it is an IClockServer. unregisterAll walks a copy of the
 * description list and unregisters each server found by name. The list stays null until the first
 * registration, so getClockServerDescription returns null before then.
 */
package de.calvito.clockmanager;

import de.calvito.clockmanager.layout.ListLayoutSource;

import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClockServerFactory extends UnicastRemoteObject implements
        IClockServerFactory {

    private static final long serialVersionUID = -7639856258808990886L;

    /**
     * The registry the clock servers are bound in.
     */
    private Registry registry;

    /**
     * Raw list of ServerDescription; null means nothing has been registered yet.
     */
    private List serverDescriptions;

    Logger logger;

    public ClockServerFactory(Registry registry) throws RemoteException {
        super();
        this.registry = registry;
        logger = Logger.getLogger(getClass().getCanonicalName().toString());
    }

    public List getClockServerDescription() {
        return serverDescriptions;
    }

    protected Registry getRegistry() {
        return registry;
    }

    protected void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void registerClockServer(IClockServer clockServer,
            ServerDescription description, ListLayoutSource layoutSource)
            throws AccessException, RemoteException {
        try {
            // An existing binding under the same name is replaced instead of being reported, and so
            // is its description.
            registry.bind(description.getName(), clockServer);
        } catch (AlreadyBoundException e) {
            registry.rebind(description.getName(), clockServer);
            if (serverDescriptions != null) {
                removeDescription(description.getName());
            }
        }

        // Created on first registration rather than in the constructor, which is why other readers
        // check it for null.
        if (serverDescriptions == null) {
            serverDescriptions = new ArrayList();
        }
        serverDescriptions.add(description);
    }

    public void unregisterAll() {
        ServerDescription[] descriptions;
        if (getClockServerDescription() == null) {
            return;
        }
        // Copied into an array first, because unregistering removes entries from the list being
        // walked.
        descriptions = (ServerDescription[]) getClockServerDescription()
                .toArray(new ServerDescription[] {});

        for (int i = 0; i < descriptions.length; i++) {
            try {
                // A name that is no longer bound makes getClockServer throw a RemoteException,
                // which is logged, and the loop goes on with the next description.
                unregisterClockServer(getClockServer(descriptions[i].getName()));
            } catch (RemoteException e) {
                logger.log(Level.WARNING, ClockManagerMessages.getMessage("ClockServerFactory.0"), e);
            }
        }
    }

    public void unregisterClockServer(IClockServer clockServer) {
        // The registry name is derived from the server's hashCode, e.g. a hashCode of 42 unbinds
        // "42"; the description with that same name is removed afterwards.
        String name = Integer.toString(clockServer.hashCode());
        try {
            registry.unbind(name);
        } catch (AccessException e) {
            logger.log(Level.WARNING, ClockManagerMessages.getMessage("ClockServerFactory.1"), e);
        } catch (RemoteException e) {
            logger.log(Level.WARNING, ClockManagerMessages.getMessage("ClockServerFactory.1"), e);
        } catch (NotBoundException e) {
            logger.log(Level.WARNING, ClockManagerMessages.getMessage("ClockServerFactory.1"), e);
        }
        removeDescription(Integer.toString(clockServer.hashCode()));
    }

    private void removeDescription(String name) {
        // Backwards, so a removal skips no entry.
        for (int i = serverDescriptions.size() - 1; i >= 0; i--) {
            // Every entry with a matching name is removed, not just the first.
            if (((ServerDescription) serverDescriptions.get(i)).getName()
                    .equals(name)) {
                synchronized (serverDescriptions) {
                    serverDescriptions.remove(i);
                }
            }
        }
    }

    public IClockServer getClockServer(String name) throws RemoteException {
        try {
            Remote r = registry.lookup(name);
            IClockServer server = null;
            // A binding that is not an IClockServer yields null instead of an exception.
            if (r instanceof IClockServer) {
                server = (IClockServer) r;
            }
            return server;
        } catch (NotBoundException e) {
            throw new RemoteException(ClockManagerMessages.getMessage("ClockServerFactory.2"), e);
        }
    }

    /**
     * Both layout getters always throw UnsupportedOperationException with a text from the message
     * bundle.
     */
    public ListLayoutSource getClientLayout() {
        throw new UnsupportedOperationException(ClockManagerMessages.getMessage("ClockServerFactory.3"));
    }

    public ListLayoutSource getClientLayout(String name) {
        throw new UnsupportedOperationException(ClockManagerMessages.getMessage("ClockServerFactory.3"));
    }
}
