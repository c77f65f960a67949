/*
 * Opens a connection to a store and keeps one transaction running for as long as it is in use. The
 * constructor builds a PMF from the URL, configures it from DisplaySettings, and logs in with the
 * name and password. It then installs a class loader built from the configured class path, caches
 * the metadata and store references, and begins a transaction. commit and abort each end the
 * current transaction and start a new one. If construction fails, any manager already obtained is
 * rolled back and closed before the exception is rethrown.
 */
package com.fenvedex.client;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.index.IndexService;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.meta.HandleRegistry;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import javax.jdo.PersistenceManager;

public final class Session {

	private PMImpl persistenceManager;
	private ObjectSession objectManager;
	private HandleRegistry store;
	private IndexService config;
	private boolean optimistic;

	public Session(String url, boolean optimistic, String name, String pass) {
		try {
			DisplaySettings settings = DisplaySettings.getInstance();
			PMF factory = new PMF(url);
			factory.setSSLManager(settings.createStorage());
			factory.setOptimistic(settings.getShowTooltips());
			persistenceManager = (PMImpl) factory.getPersistenceManager(name, pass);
			objectManager = persistenceManager.getObjectManager();
			objectManager.setCustomLoader(buildClassLoader());
			store = objectManager.getMetaData();
			config = objectManager.getStore();
			// The effective flag is true when it was requested or when the store is read-only. For
			// example, requesting false on a read-only store still yields true.
			this.optimistic = optimistic || config.isReadOnly();
			objectManager.beginTx();
		} catch (RuntimeException rte) {
			// persistenceManager stays null if the failure came before or inside
			// getPersistenceManager, and then there is nothing to clean up.
			if (persistenceManager != null) {
				if (persistenceManager.currentTransaction().isActive()) {
					persistenceManager.currentTransaction().rollback();
				}
				persistenceManager.close();
			}
			throw rte;
		}
	}

	/**
	 * With no configured URLs this class's own loader is reused. Otherwise a URLClassLoader is
	 * built over the URLs with that loader as its parent, so the standard parent-first lookup
	 * applies.
	 */
	private ClassLoader buildClassLoader() {
		ClassLoader parentLoader = getClass().getClassLoader();
		List urls = DisplaySettings.getInstance().getClassPathUrls();
		if (urls.isEmpty())
			return parentLoader;
		else
			return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), parentLoader);
	}

	/**
	 * Re-reads the class path from the settings and swaps the loader. It then re-reads store and
	 * config so the cached fields match the manager after the swap.
	 */
	public void reloadClassLoader() {
		objectManager.replaceLoader(buildClassLoader());
		store = objectManager.getMetaData();
		config = objectManager.getStore();
	}

	/**
	 * The inner finally closes the manager even if rollback throws. The outer catch swallows every
	 * Throwable, errors included, so this method never fails.
	 */
	void closeQuietly() {
		try {
			try {
				if (persistenceManager.currentTransaction().isActive()) {
					persistenceManager.currentTransaction().rollback();
				}
			} finally {
				if (persistenceManager != null) {
					persistenceManager.close();
				}
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * beginTx runs in finally, so a new transaction starts even when the commit throws. The commit
	 * exception still reaches the caller.
	 */
	public void commit() {
		try {
			objectManager.commit();
		} finally {
			objectManager.beginTx();
		}
	}

	/**
	 * Unlike commit, beginTx here runs only if rollback returns normally.
	 */
	public void abort() {
		objectManager.rollback();
		objectManager.beginTx();
	}

	boolean hasStoreInstance() {
		// The test is against com.fenvedex.index.ObjectSession, which is a different type from the
		// imported cache ObjectSession held in objectManager.
		return config instanceof com.fenvedex.index.ObjectSession;
	}

	boolean isOptimistic() {
		return optimistic;
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public ObjectSession getObjectManager() {
		return objectManager;
	}

	public HandleRegistry getStore() {
		return store;
	}

	public IndexService getConfig() {
		return config;
	}

	/**
	 * Queries are not registered by name; each view closes its own query.
	 */
	public Session getQueryManager() {
		return this;
	}

	public void closeQuery(String name, boolean force) {
	}
}
