/*
 * JDO PersistenceManager that forwards to one ObjectSession. Most single-object operations take
 * this object's lock and check the state (open, or a transaction active or not). They then call
 * the session, and any RuntimeException is passed to ErrorMgr.onError and the result is thrown.
 * The transaction object shares the same session and starts with the factory's settings. Each
 * "All" variant loops over the single-object method, so each element locks and checks separately.
 * The static helpers serve enhanced classes without any manager, and the JDO 2 members at the end
 * only throw.
 */
package com.fenvedex.jdo;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.jdo.managed._Iterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/**
 * The PersistenceManager: a JDO facade over one ObjectSession (the cache of one connection).
 * Operations lock this object, as the transaction and extents do, so they are serialized
 * with other work on the same persistence manager.
 */
public class PMImpl implements PersistenceManager
  {

  /** the factory that created this manager */
  private PMF pmf;

  /** the session (cache) of this manager */
  private ObjectSession session;

  /** the transaction of this manager */
  private TransactionImpl tx;

  /** should queries ignore the changes in the cache */
  private boolean ignoreCache;

  /** may this manager be used by multiple threads */
  private boolean multithreaded;

  /** the user object */
  private Object userObject;

  /**
   * Creates a persistence manager over a session, with the settings of the factory.
   */
  public PMImpl(PMF pmf, ObjectSession session)
    {
    // The factory settings are assigned once here. Later changes to the factory's fields do not
    // reach this manager or its transaction.
    this.pmf = pmf;
    this.session = session;
    tx = new TransactionImpl(this, session);
    tx.optimistic = pmf.optimistic;
    tx.retainValues = pmf.retainValues;
    tx.restoreValues = pmf.restoreValues;
    tx.nontransactionalRead = pmf.nontransactionalRead;
    tx.nontransactionalWrite = pmf.nontransactionalWrite;
    ignoreCache = pmf.ignoreCache;
    multithreaded = pmf.multithreaded;
    }

  //
  // state checks
  //

  public void assertOpen()
    {
    // The closed state lives only in the session. A manager whose session is released by any path
    // reports itself closed.
    if (session.isClosed())
      throw ErrorMgr.newFatalUserException("PersistenceManager is closed");
    }

  /**
   * Checks open first, so a closed manager reports "closed" rather than "Transaction is not
   * active".
   */
  public void assertActiveTransaction()
    {
    assertOpen();
    if (!session.isInTransaction())
      throw ErrorMgr.newUserException("Transaction is not active");
    }

  /**
   * Used by close to refuse closing while a transaction is active.
   */
  public void assertNoActiveTransaction()
    {
    assertOpen();
    if (session.isInTransaction())
      throw ErrorMgr.newUserException("Transaction is already active");
    }

  //
  // manager
  //

  public boolean isClosed()
    {
    // Unlike most methods here, this takes no lock and never throws for a closed manager.
    return session.isClosed();
    }

  /**
   * Closes the manager and releases its session. Refused while a transaction is active.
   */
  public void close()
    {
    // The check and the release run under one lock, so no other locked operation of this manager
    // can run between them.
    try
      {
      synchronized (this)
        {
        // The caller must end the transaction first; otherwise a user exception is thrown and the
        // session is kept.
        assertNoActiveTransaction();
        session.release();
        }
      }
    catch (RuntimeException exc)
      {
      // Every RuntimeException, including those from the assert methods, goes through
      // ErrorMgr.onError. Whatever that returns is what the caller sees.
      throw ErrorMgr.onError(exc);
      }
    }

  /**
   * The same TransactionImpl, made by the constructor, is returned on every call.
   */
  public Transaction currentTransaction()
    {
    return tx;
    }

  public ObjectSession getObjectManager()
    {
    return session;
    }

  public PersistenceManagerFactory getPersistenceManagerFactory()
    {
    return pmf;
    }

  public void setUserObject(Object o)
    {
    userObject = o;
    }

  public Object getUserObject()
    {
    return userObject;
    }

  /**
   * Only stored here. It starts from the factory value.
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
   * Only stored here. The methods of this class lock this object whether the flag is set or not.
   */
  public void setMultithreaded(boolean flag)
    {
    multithreaded = flag;
    }

  public boolean getMultithreaded()
    {
    return multithreaded;
    }

  //
  // named roots
  //

  /**
   * Makes a value persistent and binds it to a name (on commit).
   */
  public void bind(Object value, String key)
    {
    try
      {
      synchronized (this)
        {
        // Bindings need an active transaction.
        assertActiveTransaction();
        session.bindName(value, key);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  /**
   * Removes a name binding (on commit).
   */
  public void unbind(String key)
    {
    try
      {
      synchronized (this)
        {
        assertActiveTransaction();
        session.unbindName(key);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  //
  // queries and extents
  //

  public Query newQuery()
    {
    // Queries are created without a lock or an open check.
    return new QueryImpl(this);
    }

  /**
   * Creates a query with the settings (but not the candidates) of another query.
   */
  public Query newQuery(Object compiled)
    {
    // The argument is cast to QueryImpl, so any other object type fails with ClassCastException.
    return new QueryImpl(this, (QueryImpl)compiled);
    }

  public Query newQuery(String language, Object query)
    {
    // Only JDOQL is accepted. The query object is then treated as a QueryImpl to copy.
    if (!Query.JDOQL.equals(language))
      throw ErrorMgr.newUnsupportedOptionException("Unsupported query language: " + language);
    return newQuery(query);
    }

  /**
   * The overloads below build on one another: a class, then candidates, then a filter.
   */
  public Query newQuery(Class cls)
    {
    Query q = newQuery();
    q.setClass(cls);
    return q;
    }

  public Query newQuery(Extent cln)
    {
    Query q = newQuery();
    q.setCandidates(cln);
    return q;
    }

  public Query newQuery(Class cls, Collection cln)
    {
    Query q = newQuery(cls);
    q.setCandidates(cln);
    return q;
    }

  public Query newQuery(Class cls, String filter)
    {
    Query q = newQuery(cls);
    q.setFilter(filter);
    return q;
    }

  public Query newQuery(Class cls, Collection cln, String filter)
    {
    Query q = newQuery(cls, cln);
    q.setFilter(filter);
    return q;
    }

  public Query newQuery(Extent cln, String filter)
    {
    Query q = newQuery(cln);
    q.setFilter(filter);
    return q;
    }

  public Extent getExtent(Class persistenceCapableClass, boolean subclasses)
    {
    // The extent gets both the class and its name. No open check is made here.
    return new ExtentImpl(this, session, persistenceCapableClass, persistenceCapableClass.getName(), subclasses);
    }

  public Extent getExtent(Class persistenceCapableClass)
    {
    // Subclasses are included by default.
    return getExtent(persistenceCapableClass, true);
    }

  //
  // object ids
  //

  /**
   * Finds an object by an OID, a "#id" string or a bound name.
   */
  public Object getObjectById(Object oid, boolean validate)
    {
    try
      {
      synchronized (this)
        {
        // Only an open manager is needed, so lookups also work outside a transaction.
        assertOpen();
        return session.getObjectById(oid, validate);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public Object getObjectById(Object oid)
    {
    return getObjectById(oid, true);
    }

  public Object getObjectById(Class cls, Object key)
    {
    // The key becomes an OID through its string form. For example, a Long 42 gives "42" and then
    // OID(42), while a key of "abc" fails in OID.valueOf with a user exception.
    return getObjectById(newObjectIdInstance(cls, key), true);
    }

  public Object getObjectId(Object pc)
    {
    try
      {
      synchronized (this)
        {
        // Locked, but with no open check before asking the session.
        return session.getObjectId(pc);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public Object getTransactionalObjectId(Object pc)
    {
    // No separate transactional ID is kept; this returns the same value as getObjectId.
    return getObjectId(pc);
    }

  /**
   * Object ids do not depend on the class, so the class is not consulted.
   */
  public Object newObjectIdInstance(Class pcClass, Object key)
    {
    // A null key throws NullPointerException on toString before OID.valueOf is reached.
    return OID.valueOf(key.toString());
    }

  public Class getObjectIdClass(Class cls)
    {
    // Every class reports the same identity class.
    return OID.class;
    }

  //
  // life cycle
  //

  public Object makePersistent(Object pc)
    {
    try
      {
      synchronized (this)
        {
        // Making an object persistent needs an active transaction.
        assertActiveTransaction();
        session.makePersistent(pc);
        // Returns the same instance that was passed in.
        return pc;
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public Object[] makePersistentAll(Object[] pcs)
    {
    // Each element locks on its own. If element i fails, the earlier elements stay persistent in
    // the session.
    for (int i = 0; i < pcs.length; i++)
      makePersistent(pcs[i]);
    return pcs;
    }

  public Collection makePersistentAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      makePersistent(it.next());
    return pcs;
    }

  public void deletePersistent(Object pc)
    {
    try
      {
      synchronized (this)
        {
        // Deleting needs an active transaction, like makePersistent.
        assertActiveTransaction();
        session.deletePersistent(pc);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void deletePersistentAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      deletePersistent(pcs[i]);
    }

  public void deletePersistentAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      deletePersistent(it.next());
    }

  public void makeTransient(Object pc)
    {
    try
      {
      synchronized (this)
        {
        // Only an open manager is required; no transaction is needed.
        assertOpen();
        session.makeTransient(pc);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void makeTransientAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      makeTransient(pcs[i]);
    }

  public void makeTransientAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      makeTransient(it.next());
    }

  /**
   * The session names the two directions the other way round: persistNontx makes an instance
   * transactional, makeTransactional(o, true) makes it nontransactional.
   */
  public void makeTransactional(Object pc)
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        // Works with or without an active transaction; only an open manager is checked.
        session.persistNontx(pc);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void makeTransactionalAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      makeTransactional(pcs[i]);
    }

  public void makeTransactionalAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      makeTransactional(it.next());
    }

  public void makeNontransactional(Object pc)
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        session.makeTransactional(pc, true);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void makeNontransactionalAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      makeNontransactional(pcs[i]);
    }

  public void makeNontransactionalAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      makeNontransactional(it.next());
    }

  public void evict(Object pc)
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        // Only an open manager is required.
        session.evict(pc, true);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void evictAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      evict(pcs[i]);
    }

  public void evictAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      evict(it.next());
    }

  public void refresh(Object pc)
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        // Only an open manager is required. The session is told to refresh this one instance.
        session.refresh(pc, true);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void refreshAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      refresh(pcs[i]);
    }

  public void refreshAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      refresh(it.next());
    }

  /**
   * Reloads all the transactional instances of the current transaction.
   */
  public void refreshAll()
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        // The whole-cache refresh is done by clearing the session's transactional states.
        session.clearTxStates();
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  /**
   * Loads all the fields of an instance.
   */
  public void retrieve(Object pc)
    {
    try
      {
      synchronized (this)
        {
        assertOpen();
        // Only an open manager is required.
        session.preSerialize2(pc);
        }
      }
    catch (RuntimeException exc)
      {
      throw ErrorMgr.onError(exc);
      }
    }

  public void retrieveAll(Collection pcs)
    {
    for (Iterator it = pcs.iterator(); it.hasNext();)
      retrieve(it.next());
    }

  public void retrieveAll(Object[] pcs)
    {
    for (int i = 0; i < pcs.length; i++)
      retrieve(pcs[i]);
    }

  //
  // static helpers called by the code of enhanced classes
  //

  /**
   * Called before a system object (date, collection, ...) held by a persistent field is read.
   */
  public static void makeReady(Object obj)
    {
    // Static, so there is no manager lock and no open check. Objects that are not ManagedSysClass
    // instances go to ObjectSession.refreshStatic.
    if (obj instanceof ManagedSysClass)
      ((ManagedSysClass)obj).makeReady();
    else
      ObjectSession.refreshStatic(obj);
    }

  /**
   * Called before a system object held by a persistent field is modified.
   */
  public static void makeDirty(Object obj)
    {
    // Same split as makeReady: managed objects mark themselves dirty, and others go to
    // ObjectSession.clearSystemOwner.
    if (obj instanceof ManagedSysClass)
      ((ManagedSysClass)obj).makeDirty();
    else
      ObjectSession.clearSystemOwner(obj);
    }

  /**
   * Returns an iterator that marks a managed collection dirty on remove.
   */
  public static Iterator iterator(Collection c)
    {
    // The collection is made ready before its iterator is taken. Only ManagedSysClass collections
    // get the _Iterator wrapper; others get their plain iterator.
    makeReady(c);
    if (c instanceof ManagedSysClass)
      return new _Iterator(c, c.iterator());
    return c.iterator();
    }

  public static ListIterator listIterator(List list)
    {
    // List iterators get no wrapper, only the makeReady call.
    makeReady(list);
    return list.listIterator();
    }

  public static ListIterator listIterator(List list, int index)
    {
    makeReady(list);
    return list.listIterator(index);
    }

  //
  // JDO 2+ members, not supported by this implementation
  //

  public void evictAll() { throw ErrorMgr.newUnsupportedOptionException(); }
  /**
   * Each member from here on throws the exception built by ErrorMgr.newUnsupportedOptionException,
   * whatever its arguments.
   */
  public void evictAll(boolean subclasses, Class pcClass) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void refreshAll(javax.jdo.JDOException jdoe) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Query newQuery(String query) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Query newNamedQuery(Class cls, String queryName) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Collection getObjectsById(Collection oids, boolean validate) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Collection getObjectsById(Collection oids) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object[] getObjectsById(Object[] oids, boolean validate) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object[] getObjectsById(boolean validate, Object... oids) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object[] getObjectsById(Object... oids) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void makeTransient(Object pc, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void makeTransientAll(Object[] pcs, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void makeTransientAll(boolean useFetchPlan, Object... pcs) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void makeTransientAll(Collection pcs, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void retrieve(Object pc, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void retrieveAll(Collection pcs, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void retrieveAll(Object[] pcs, boolean useFetchPlan) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void retrieveAll(boolean useFetchPlan, Object... pcs) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setDatastoreReadTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreReadTimeoutMillis() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setDatastoreWriteTimeoutMillis(Integer interval) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Integer getDatastoreWriteTimeoutMillis() { throw ErrorMgr.newUnsupportedOptionException(); }
  public boolean getDetachAllOnCommit() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setDetachAllOnCommit(boolean flag) { throw ErrorMgr.newUnsupportedOptionException(); }
  public boolean getCopyOnAttach() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setCopyOnAttach(boolean flag) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object detachCopy(Object pc) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Collection detachCopyAll(Collection pcs) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object[] detachCopyAll(Object... pcs) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object putUserObject(Object key, Object val) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object getUserObject(Object key) { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object removeUserObject(Object key) { throw ErrorMgr.newUnsupportedOptionException(); }
  /**
   * flush also throws, so changes reach the store only through the transaction.
   */
  public void flush() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void checkConsistency() { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.FetchPlan getFetchPlan() { throw ErrorMgr.newUnsupportedOptionException(); }
  public Object newInstance(Class pcClass) { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.datastore.Sequence getSequence(String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.datastore.JDOConnection getDataStoreConnection() { throw ErrorMgr.newUnsupportedOptionException(); }
  public void addInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener, Class... classes) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void removeInstanceLifecycleListener(javax.jdo.listener.InstanceLifecycleListener listener) { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Date getServerDate() { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getManagedObjects() { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getManagedObjects(java.util.EnumSet states) { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getManagedObjects(Class... classes) { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getManagedObjects(java.util.EnumSet states, Class... classes) { throw ErrorMgr.newUnsupportedOptionException(); }
  public javax.jdo.FetchGroup getFetchGroup(Class cls, String name) { throw ErrorMgr.newUnsupportedOptionException(); }
  public void setProperty(String propertyName, Object value) { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Map getProperties() { throw ErrorMgr.newUnsupportedOptionException(); }
  public java.util.Set getSupportedProperties() { throw ErrorMgr.newUnsupportedOptionException(); }

  }
