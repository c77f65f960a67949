package com.fenvedex;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.cache.ObjectStateManager;
import com.fenvedex.index.IndexService;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.protocol.SslConfig;
import com.fenvedex.protocol.client.RemoteFileSystem;

import java.io.File;

import javax.jdo.PersistenceManager;

/**
 * A utility class of various functions for accessing objectdb internals
 * that are normally hidden from the regular programmer through
 * the JDO API.
 * <br><br>
 * The tool methods in this class return a {@link java.lang.Thread Thread} object of the
 * running tool. 
 */
public final class Utilities {

  /**
   * Only static members; no instances.
   */
  private Utilities() {
  }

  /**
   * Returns a persistence manager for a given ObjectDB URL.
   */
  public static PersistenceManager getPersistenceManager(String url) {
    // A fresh factory per call, so each returned manager is configured by the given URL alone.
    PMF pmf = new PMF();
    pmf.setConnectionURL(url);
    return pmf.getPersistenceManager();
  }

  /**
   * Returns the file system of the specified server.
   */
  public static File getServerFileSystem(String host, int port, String username, String password, boolean isSSL) {
    // SSL settings come from JVM system properties. Even with isSSL true, the config is null when
    // neither store path property is set.
    SslConfig sslConfig = isSSL ? SslConfig.fromProperties(System.getProperties()) : null;     
    RemoteFileSystem fs = new RemoteFileSystem(host, String.valueOf(port), username, password, sslConfig);
    // commit in the finally runs whether getRoot returns or throws.
    try {
      return fs.getRoot();
    }
    finally {
      fs.commit();
    }
  }

  /**
   * Returns an array of names of all persistent classes in a persistence manager
   */
  public static String[] getClassNames(PersistenceManager pm) {
    // The cast fails with ClassCastException for managers other than PMImpl, unlike bind and
    // unbind, which throw the unsupported-option exception.
    return ((PMImpl)pm).getObjectManager().getStore().getKeyNames();
  }

  /**
   * Returns the dirty status of the specified field of a persistent object.
   */
  public static boolean isDirty(Object obj, String fieldName) {
    // Objects missing from the identity map, or held by another entry type, report false instead
    // of throwing.
    CacheEntry cacheEntry = ObjectSession.identityMap.findByIdentity(obj);
    if (cacheEntry == null || !(cacheEntry instanceof ObjectStateManager)) {
      return false;
    }
    return ((ObjectStateManager)cacheEntry).isFieldModified(fieldName);
  }

  /**
   * Binds a given value to a given name key.
   */
  public static void bind(PersistenceManager pm, Object value, String key) {
	if (!(pm instanceof PMImpl))
      throw ErrorMgr.newUnsupportedOptionException();
    ((PMImpl)pm).bind(value, key);
  }
  
  /**
   * Unbinds a named value from a given name key.
   */
  public static void unbind(PersistenceManager pm, String key) {
	if (!(pm instanceof PMImpl))
      throw ErrorMgr.newUnsupportedOptionException();
    ((PMImpl)pm).unbind(key);
  }
  
  /**
   * Starts (and returns) a tool thread for building an extent
   * for a specified persistent class.
   */
  public static Thread startExtentBuilder(PersistenceManager pm, String name) {
    // The tool is selected by its name string; its arguments travel as a string array.
    return getIndexService(pm).startTool("ExtentBuilder", new String[] { name });
  }
  
  /**
   * Starts (and returns) a tool thread for exporting the database content.
   */
  public static Thread startExport(PersistenceManager pm, String name) {
    return getIndexService(pm).startTool("Exporter", new String[] { name });
  }
  
  /**
   * Starts (and returns) a tool thread for building a specified index.
   */
  public static Thread startIndexBuilder(PersistenceManager pm, String className, String fieldName) {
    return getIndexService(pm).startTool("IndexBuilder", new String[] { className, fieldName });
  }
  
  /**
   * Starts (and returns) a garbage collector tool thread.
   */
  public static Thread startGarbageCollector(PersistenceManager pm) {
    // The garbage collector takes no arguments, so null is passed instead of an array.
    return getIndexService(pm).startTool("GarbageCollector", null);
  }
  
  private static IndexService getIndexService(PersistenceManager pm) {
    return ((PMImpl)pm).getObjectManager().getStore();
  }
}
