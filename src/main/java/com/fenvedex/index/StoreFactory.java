package com.fenvedex.index;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMF;
import com.fenvedex.protocol.client.ClientConnection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton daemon thread that shares open stores by key and closes the ones left unused. A
 * store's mode (set with setMode, read back with getPageSize) counts its users. It is positive
 * while acquired, 0 when released, then counts down while idle.
 */
public final class StoreFactory extends Thread {

    private static StoreFactory instance;

    private HashMap stores = new HashMap(41, 0.5f);

    private ArrayList unusedStores = new ArrayList();

    public static synchronized StoreFactory getInstance() {
        if (instance == null) {
            instance = new StoreFactory();
        }
        return instance;
    }

    /**
     * As a daemon the closer never keeps the JVM alive; it starts as soon as the singleton is
     * built.
     */
    private StoreFactory() {
        // Start the closer thread
        setDaemon(true);
        setName("ODB-StoreFactory");
        start();
    }

    public synchronized ObjectSession acquireStore(String name, String classPath, ClassLoader cl, boolean useEnhancer, boolean recursive) {
        // Find the ObjectSession
        ObjectSession store = (ObjectSession) stores.get(name);
        // If not found, create a new ObjectSession
        if (store == null) {
            // Open the database in new session
            store = new ObjectSession(name, classPath, cl, useEnhancer, recursive);
            stores.put(name, store);
        }
        // If the ObjectSession was found
        else {
            // Use the ObjectSession - assume it will not be closed by the GC
            int pageSize = store.getPageSize();
            // A positive mode means current users, so add one more. Zero or below means the store
            // is counting down to close. Restart it at 1 and drop it from the closer's list so it
            // is not closed under the caller.
            if (pageSize > 0) {
                store.setMode(pageSize + 1);
            }
            else { // ObjectSession is being closed
                store.setMode(1);
                unusedStores.remove(store);
            }
        }
        return store;
    }

    public ClientConnection acquireDataStore(String name, String host, String password, PMF pmf) {
        // The outer lock lets only one caller at a time miss the map and open a connection for a
        // URL. The connection is built outside the lock on this, so release and the closer are not
        // blocked meanwhile.
        synchronized(stores) {
            // The key includes the password, so the same database opened with another password
            // gets its own entry.
            String url = ClientConnection.buildUrl(name, host, password);
            // Find the ClientConnection
            ClientConnection store;
            synchronized(this) {
                store = (ClientConnection) stores.get(url);
                if (store != null) {
                    if (store.checkConnection()) {
                        // Use the ClientConnection - assume it will not be closed by the GC
                        int pageSize = store.getPageSize();
                        if (pageSize > 0) {
                            store.setMode(pageSize + 1);
                        }
                        else { // ClientConnection is being closed
                            store.setMode(1);
                            unusedStores.remove(store);
                        }
                        return store;
                    }
                    else { // ClientConnection is being closed due to a connection problem
                        stores.remove(store.getDatabaseName());
                        store = null;
                    }
                }
            }

            // Open the database in new session
            store = new ClientConnection(name, host, password, pmf);
            synchronized(this) {
                stores.put(url, store);
            }
            return store;
        }
    }

    /**
     * Find a store by name.
     */
    public synchronized IndexService findStore(String name) {
        return (IndexService) stores.get(name);
    }

    /**
     * Decrement the mode of a store.
     */
    public synchronized void releaseStore(IndexService store) {
        int pageSize = store.getPageSize() - 1;
        store.setMode(pageSize);
        // Only the release that brings the count to 0 queues the store and wakes the closer.
        if (pageSize == 0) {
            unusedStores.add(store);
            notify();
        }
    }

    /**
     * Main working method of the closer thread.  It periodically checks
     * the unused databases and closes them.
     */
    public void run() {
        for (;;) {
            // Wait for a store to be released
            synchronized (this) {
                if (unusedStores.isEmpty()) {
                    try { wait(); } catch (InterruptedException ex) { }
                }
            }

            // Wait for the stores to be accessed again
            for (;;) {
                // Exit loop if there is no stores to check
                if (unusedStores.isEmpty()) {
                    break;
                }
                ArrayList closing = new ArrayList();
                synchronized (this) {
                    // Runs backwards so remove(i) shifts only entries already visited.
                    for (int i = unusedStores.size(); i-- > 0; ) {
                        // Decrement the store mode and retrieve the mode
                        IndexService store = (IndexService) unusedStores.get(i);
                        // Example: a store released at 0 drops to -1 on the pass right after the
                        // wake-up, then to -2 and -3 after two 500 ms waits. An idle store is
                        // therefore closed about a second after its last release.
                        int pageSize = store.getPageSize() - 1;
                        store.setMode(pageSize);
                        // If the mode is two intervals without access
                        if (pageSize <= -3) {
                            // Remove the store from the unused list
                            unusedStores.remove(i);
                            // Remove the store from the store map
                            String name = store.getDatabaseName();
                            // A queued store may no longer be mapped under its database name;
                            // then the map is left as it is.
                            if (stores.get(name) == store) {
                                stores.remove(name);
                            }
                            closing.add(store);
                        }
                    }
                }
                // Force close (may fail if access count is >0 if a user opens a store and closes
                // it frequently). Done outside the lock: closing a remote store waits for its
                // server, which releases its own store here when it runs in this process.
                for (int i = closing.size(); i-- > 0; ) {
                    try {
                        ((IndexService) closing.get(i)).commit();
                    }
                    catch (RuntimeException ex) { }
                }
                // Wait some time
                try {
                    synchronized (this) {
                        wait(500);
                    }
                }
                catch (Exception ex) { }
            }
        }
    }
}
