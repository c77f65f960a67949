package com.fenvedex.jdo;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.protocol.SslConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Provides access to the PersistenceManagers for
 * one database.
 * <p>Can be configured using Java properties. The following properties are read:
 * <pre>javax.jdo.option.ConnectionURL
 * javax.jdo.option.ConnectionUserName
 * javax.jdo.option.ConnectionPassword
 * javax.jdo.option.Optimistic 
 * javax.jdo.option.RetainValues
 * javax.jdo.option.RestoreValues
 * javax.jdo.option.NontransactionalRead
 * javax.jdo.option.NontransactionalWrite
 * com.fenvedex.AllowCreateNew
 * com.fenvedex.jdotck
</pre>
 */
public class PMF
  implements
  PersistenceManagerFactory
  {

  /**
   * This flag is static, so it is shared by all factories in the JVM. Each
   * getPersistenceManagerFactory(Properties) call overwrites it.
   */
  public static boolean ms_isInJDOTCK; // executed from jdotck?

  /** is optimistic mode on */
  boolean optimistic;

  /** should transaction-managed instances be retained */
  boolean retainValues;

  /** should transaction-managed instances be initialized on return */
  boolean restoreValues;

  /** should current cache be ignored */
  boolean ignoreCache;

  /** may persistent instances be read outside a transaction */
  boolean nontransactionalRead =true;

  /** may persistent instances be modified outside a transaction */
  boolean nontransactionalWrite;

  /** may persistence managers be used by multiple threads */
  boolean multithreaded;

  /** pooling parameters */
  int maxPool, minPool, msWait;

  /** user name */
  String userName;

  /** credentials */
  String password;

  /** URL of the database */
  String url;

  /** class name of the driver */
  String driverName;

  /** connection factory */
  Object connectionFactory;

  /** name of connection factory */
  String connectionFactoryName;

  /** connection factory for non-transactional use */
  Object connectionFactory2;

  /** name of connection factory for non-transactional use */
  String connectionFactoryName2;
  
  /** should a missing database be created automatically */
  boolean allowCreateNew = true;

  /** SSL parameters */
  SslConfig sslManager;

  /**
   * Creates a new persistence manager factory.
   * 
   * @param props property set
   * @return the created manager factory
   */
  public static PersistenceManagerFactory getPersistenceManagerFactory(java.util.Properties props)
    {
    // A missing or non-"true" value turns test mode off.
    ms_isInJDOTCK = "true".equalsIgnoreCase(props.getProperty("com.fenvedex.jdotck"));
    PMF res = new PMF(props);
    if (ms_isInJDOTCK)
      {
      // In test mode NontransactionalWrite is always forced on, whatever the properties say.
      res.setNontransactionalWrite(true);
      }
    return res;
    }

  /**
   * Creates a new persistence manager factory from a map of properties
   * (the form JDOHelper calls).
   * 
   * @param props property map
   * @return the created manager factory
   */
  public static PersistenceManagerFactory getPersistenceManagerFactory(java.util.Map props)
    {
    java.util.Properties res = new java.util.Properties();
    res.putAll(props);
    return getPersistenceManagerFactory(res);
    }

  /**
   * Creates a persistence manager factory with default settings.
   * Fails if the running Java version is not supported.
   */
  public PMF()
    {
    // Every constructor runs this check through this(), so an unsupported JVM fails before any
    // configuration is read.
    if (!SupportUtils.isLegacyJvm())
      throw new JDOUserException("J2SDK version 1.3 - 1.5.0-beta is required");
    }

  /**
   * Creates a persistence manager factory with given properties.
   * 
   * @param props the properties
   */
  private PMF(java.util.Properties props)
    {
    // Must come first so the JVM check runs before any property is read.
    this();
    url = props.getProperty("javax.jdo.option.ConnectionURL");
    userName = props.getProperty("javax.jdo.option.ConnectionUserName");
    password = props.getProperty("javax.jdo.option.ConnectionPassword");
    // Only "true" in any letter case enables an option, so "yes" or "1" counts as false. The
    // property defaults here differ from the field defaults used by PMF() and PMF(String); for
    // example retainValues is true here but false there.
    optimistic = "true".equalsIgnoreCase(props.getProperty("javax.jdo.option.Optimistic", "false"));
    retainValues = "true".equalsIgnoreCase(props.getProperty("javax.jdo.option.RetainValues", "true"));
    restoreValues = "true".equalsIgnoreCase(props.getProperty("javax.jdo.option.RestoreValues", "false"));
    nontransactionalRead = "true".equalsIgnoreCase(props.getProperty("javax.jdo.option.NontransactionalRead", "true"));
    nontransactionalWrite = "true".equalsIgnoreCase(props.getProperty("javax.jdo.option.NontransactionalWrite", "false"));
    allowCreateNew = "true".equalsIgnoreCase(props.getProperty("com.fenvedex.AllowCreateNew", "true"));
    // SSL settings are read from the same property set.
    sslManager = SslConfig.fromProperties(props);
    }

  /**
   * Creates a persistence manager factory for the database with specified URL. 
   * 
   * @param url the URL of the database
   */
  public PMF(String url)
    {
    this();
    this.url = url;
    }

  /**
   * Obtains a persistence manager using the configured user name and password.
   * 
   * @return the new PersistenceManager
   */
  public PersistenceManager getPersistenceManager()
    {
    // The credentials are read at call time, so setter changes apply to later calls.
    return getPersistenceManager(userName, password);
    }

  /**
   * Obtains a persistence manager associated with the given credentials.
   * 
   * @param userName the user name for the connection
   * @param userPassword the password for the connection
   * @return the new PersistenceManager
   */
  public PersistenceManager getPersistenceManager(String userName, String userPassword)
    {      
    try
      {
      ObjectSession session = new ObjectSession(url, userName, userPassword, this);
 
      PMImpl pm = new PMImpl(this, session);
      // The session exists before the manager, so the back-link is set only after the manager is
      // constructed.
      session.setPmImpl(pm);
      return pm;
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void setOptimistic(boolean val)
    {
    optimistic = val;
    }

  public boolean getOptimistic()
    {
    return optimistic;
    }

  public void setRetainValues(boolean val)
    {
    retainValues = val;
    }

  public boolean getRetainValues()
    {
    return retainValues;
    }

  /**
   * Sets the restoreValues property.
   * 
   * @param flag whether or not the restoreValues property is set
   */
  public void setRestoreValues(boolean flag)
    {
    restoreValues = flag;
    }

  /**
   * Returns true if the restoreValues property is set, false otherwise.
   * 
   * @return whether or not the restoreValues property is set
   */
  public boolean getRestoreValues()
    {
    return restoreValues;
    }

  /**
   * Sets whether current cache should be ignored.
   */
  public void setIgnoreCache(boolean flag)
    {
    ignoreCache = flag;
    }

  public boolean getIgnoreCache()
    {
    return ignoreCache;
    }

  /**
   * Sets whether persistent instances may be read when no transaction is active.
   */
  public void setNontransactionalRead(boolean val)
    {
    nontransactionalRead = val;
    }

  public boolean getNontransactionalRead()
    {
    return nontransactionalRead;
    }

  /**
   * Sets whether persistent instances may be modified when no transaction is active.
   */
  public void setNontransactionalWrite(boolean val)
    {
    this.nontransactionalWrite = val;
    }

  public boolean getNontransactionalWrite()
    {
    return nontransactionalWrite;
    }

  /**
   * Sets whether persistence managers may be used by multiple threads.
   */
  public void setMultithreaded(boolean val)
    {
    this.multithreaded = val;
    }

  public boolean getMultithreaded()
    {
    return multithreaded;
    }

  public void setMaxPool(int val)
    {
    maxPool = val;
    }

  public int getMaxPool()
    {
    return maxPool;
    }

  public void setMinPool(int val)
    {
    minPool = val;
    }

  public int getMinPool()
    {
    return minPool;
    }

  public void setMsWait(int val)
    {
    msWait = val;
    }

  public int getMsWait()
    {
    return msWait;
    }

  public void setConnectionUserName(String val)
    {
    this.userName = val;
    }

  public String getConnectionUserName()
    {
    return userName;
    }

  public void setConnectionPassword(String val)
    {
    this.password = val;
    }

  public void setConnectionURL(String val)
    {
    this.url = val;
    }

  public String getConnectionURL()
    {
    return url;
    }

  public void setConnectionDriverName(String val)
    {
    driverName = val;
    }

  public String getConnectionDriverName()
    {
    return driverName;
    }

  public void setConnectionFactory(Object val)
    {
    connectionFactory = val;
    }

  public Object getConnectionFactory()
    {
    return connectionFactory;
    }

  public void setConnectionFactoryName(String val)
    {
    connectionFactoryName = val;
    }

  public String getConnectionFactoryName()
    {
    return connectionFactoryName;
    }

  public void setConnectionFactory2(Object val)
    {
    connectionFactory2 = val;
    }

  public Object getConnectionFactory2()
    {
    return connectionFactory2;
    }

  public void setConnectionFactory2Name(String flag)
    {
    connectionFactoryName2 = flag;
    }

  public String getConnectionFactory2Name()
    {
    return connectionFactoryName2;
    }

  public boolean isAutoDatabaseCreationEnabled()
    {
    return allowCreateNew;
    }

  
  public void setSSLManager(SslConfig sslManager)
    {
    this.sslManager = sslManager;
    }

  /**
   * Obtains the SSL manager associated with this configuration.
   * 
   * @return SSL manager
   */
  public SslConfig getSSLManager()
    {
    // A default SslConfig is created on first access, so this never returns null.
    if (sslManager == null)
      {
      sslManager = new SslConfig();
      }
    return sslManager;
    }

  public java.util.Properties getProperties()
    {
    return getObjectDBProperties();
    }

  /**
   * Returns the properties from META-INF/objectdb.properties, together with the vendor name.
   */
  public static java.util.Properties getObjectDBProperties()
    {
    java.util.Properties res = new java.util.Properties();
    try
      {
      // The resource is located through PMF's own class loader. If the file is missing or
      // unreadable, the exception is swallowed and only VendorName is returned.
      InputStream in = (pmfClass == null ? (pmfClass = loadClass("com.fenvedex.jdo.PMF")) : pmfClass).getClassLoader().getResource("META-INF/objectdb.properties").openStream();
      res.load(in);
      in.close();
      }
    catch (Exception exc)
      {
      }
    // Put after loading, so it always overrides any VendorName found in the file.
    res.put("VendorName", "ObjectDB Software");
    return res;
    }

  /**
   * Returns the JDO options supported by this implementation.
   */
  public Collection supportedOptions()
    {
    // An initial capacity of 20 holds the 18 options below without resizing.
    ArrayList res = new ArrayList(20);
    res.add("javax.jdo.option.TransientTransactional");
    res.add("javax.jdo.option.NontransactionalRead");
    res.add("javax.jdo.option.NontransactionalWrite");
    res.add("javax.jdo.option.RetainValues");
    res.add("javax.jdo.option.Optimistic");
    res.add("javax.jdo.option.DatastoreIdentity");
    res.add("javax.jdo.option.ArrayList");
    res.add("javax.jdo.option.HashMap");
    res.add("javax.jdo.option.Hashtable");
    res.add("javax.jdo.option.LinkedList");
    res.add("javax.jdo.option.TreeMap");
    res.add("javax.jdo.option.TreeSet");
    res.add("javax.jdo.option.Vector");
    res.add("javax.jdo.option.Map");
    res.add("javax.jdo.option.List");
    res.add("javax.jdo.option.Array");
    res.add("javax.jdo.option.NullCollection");
    res.add("javax.jdo.query.JDOQL");
    return res;
    }

  // JDO 2+ members, not supported by this implementation

  public void close() { throw ErrorMgr.newUnsupportedOptionException(); }
  public boolean isClosed() { return false; }
  public PersistenceManager getPersistenceManagerProxy() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setMapping(String mapping) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getMapping() { return null; }
  public boolean getDetachAllOnCommit() { return false; }
  public void setDetachAllOnCommit(boolean flag) { throw ErrorMgr.newUnsupportedOptionException(); }
  public boolean getCopyOnAttach() { return false; }
  public void setCopyOnAttach(boolean flag) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setName(String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getName() { return null; }
  public void setPersistenceUnitName(String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getPersistenceUnitName() { return null; }
  public void setServerTimeZoneID(String id) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getServerTimeZoneID() { return null; }
  public void setTransactionType(String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getTransactionType() { return null; }
  public boolean getReadOnly() { return false; }
  public void setReadOnly(boolean flag) { throw ErrorMgr.newUnsupportedOptionException(); }
  public String getTransactionIsolationLevel() { return null; }
  public void setTransactionIsolationLevel(String level) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setDatastoreReadTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreReadTimeoutMillis() { return null; }
  public void setDatastoreWriteTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreWriteTimeoutMillis() { return null; }
  public javax.jdo.datastore.DataStoreCache getDataStoreCache() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener, Class[] classes) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addFetchGroups(javax.jdo.FetchGroup... groups) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void removeFetchGroups(javax.jdo.FetchGroup... groups) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void removeAllFetchGroups() { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.FetchGroup getFetchGroup(Class cls, String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getFetchGroups() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void registerMetadata(javax.jdo.metadata.JDOMetadata metadata) { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.metadata.JDOMetadata newMetadata() { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.metadata.TypeMetadata getMetadata(String className) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Collection getManagedClasses() { throw ErrorMgr.newUnsupportedOptionException(); }

  /**
   * Cached lazily by getObjectDBProperties(); null until the first call.
   */
  static Class pmfClass;
  
  static Class loadClass(String className)
    {
    try
      {
      // A ClassNotFoundException is converted to an unchecked NoClassDefFoundError.
      return Class.forName(className);
      }
    catch (ClassNotFoundException ex)
      {
      throw new NoClassDefFoundError(ex.getMessage());
      }
    }

  }
