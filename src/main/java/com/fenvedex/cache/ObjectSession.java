/*
 * Keeps a session's cache of persistent objects over an IndexService store and moves each cached
 * entry through numbered lifecycle states. Every CacheEntry sits in three places: the identityMap,
 * which is keyed by object identity and shared by all sessions; this session's oidCache, keyed by
 * non-negative store position; and one doubly linked list in stateLists for its current state. API
 * calls such as makePersistent, deletePersistent, preModify and evict relink entries between these
 * lists. loadObject reads records from the store into new or existing entries, decoding values
 * through the readValue methods. commit hands the dirty, new and deleted lists to the journal
 * writers, and commit and rollback then move or drop whole lists.
 */
package com.fenvedex.cache;

import com.fenvedex.result.EmptyIterator;
import com.fenvedex.result.FilteredIterator;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.enhancer.ClassFilter;
import com.fenvedex.enhancer.Enhancer;
import com.fenvedex.index.IndexService;
import com.fenvedex.index.StoreFactory;
import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.NamedEntryList;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.Location;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.collections.LongArrayList;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectClassLoader;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.collection.ManagedCollectionType;
import com.fenvedex.query.QueryCompiler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jdo.InstanceCallbacks;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

/**
 * Container class for domain object cache. Manages a pool of persistent
 * object instances.
 */

public final class ObjectSession implements StateConstants, PersistentStates
   {
   /**
    * Identity-based cache of persistent objects, shared by all sessions.
    */
   public static EntryTable identityMap = new EntryTable(997, 0.4F);

   /**
    * Collection of weak owner references.
    */
   @SuppressWarnings("unchecked")
   private static Map weakOwners = Collections.synchronizedMap(
                                        new WeakHashMap(101, 0.5F));

   /**
    * Set by the wrapping constructor or by setPmImpl; checkWriteAllowed, beginTx and commit read
    * the current transaction from it, so it must be set before any of those run.
    */
   private PMImpl pmImpl;

   IndexService store;
   HandleRegistry metaData;
   private ClassLoader contextLoader;

   /**
    * True when the session wraps an existing index session; close then leaves that store acquired
    * and only nulls the reference.
    */
   private boolean wrapped;

   /**
    * When true, every lock and release call to the store (lockEntry, unloadEntry, releaseRead, the
    * key collection in flush and the lock flags in fetchData) is skipped.
    */
   private boolean localMode;

   /**
    * Set by beginTx and cleared by resetTxState after commit or rollback; it changes how
    * preModify, releaseRead, clearTxStates and fetchData behave.
    */
   private boolean inTransaction;

   private boolean optimistic;

   private boolean restoreValues;

   /**
    * State given to objects loaded from the store: 4 outside a transaction or in an optimistic
    * one, 5 in a pessimistic one (set in beginTx). executeCached forces it to 4 for the length of
    * a query, and resetTxState sets it back to 4.
    */
   private int defaultState = 4;

   /**
    * Mode passed to the store's name and ID lookups: 0 outside a transaction, 1 pessimistic, 3
    * optimistic with a remote store.
    */
   private int queryMode = 0;

   private StringLog changeTracker;

   private JournalWriter flushSet;

   /**
    * Holds name bindings and unbindings made in the current transaction; entries are CacheEntry
    * objects stored as Location values, and the list is cleared on commit and rollback.
    */
   private NamedEntryList nameMap;

   /**
    * Flat list of pairs: an OID handed out with a temporary negative ID, followed by its
    * CacheEntry, so commit can copy the real position into the OID.
    */
   private ArrayList<Object> oidFixups = new ArrayList<Object>();

   private ObjectGraphWriter txContext;

   public PackedBuffer inputBuffer;

   /**
    * Replaced inside loadObject for the span of one record read and restored in its finally block,
    * so nested loads see their own value and the outer one sees its own again.
    */
   public int loadDepth;

   /**
    * Marker owner for top-level reads: readValue skips the size prefix only when the owner is this
    * node.
    */
   private ObjectStateManager rootNode = new ObjectStateManager();

   /**
    * Together with currentFieldIx, names the entry and field whose embedded value is being read,
    * so readFieldValue and newFieldContext can attach the new value to it.
    */
   private CacheEntry currentOwner;

   private int currentFieldIx;

   /**
    * Reused by readObjectRef for every uncached reference instead of allocating a new Location;
    * loadObject copies it into the new entry through copyFrom.
    */
   private Location loadKey = new Location();

   /**
    * Scratch record passed to the store's name and ID lookups in findByName and loadById.
    */
   private LocatedRecord loadKeyCache = new LocatedRecord();

   /**
    * Values pushed while reading; a back-reference tag in readValueTagged indexes into this array.
    * It starts with 16 slots and grows in pushValue.
    */
   private Object [] valueStack = new Object [16];

   private int valueStackTop;

   // Entries linked per lifecycle state, indexed by the state code
   private CacheEntry [] stateLists = new CacheEntry [10];

   /**
    * Holds only entries with non-negative positions; new entries with temporary IDs are searched
    * for in stateLists[3] instead.
    */
   private LongHashTable oidCache = new LongHashTable(997, 0.4F);

   /**
    * Reused by flush for every call; it is cleared before the IDs are collected.
    */
   private LongArrayList commitBuffer = new LongArrayList();

   /**
    * Sequence number given through setSize to each entry created in state 3; resetTxState sets it
    * back to 0.
    */
   private int newCount;

   /**
    * Only ever decremented and never reset, so temporary IDs stay distinct for the whole session:
    * the first entry gets -1, the next -2, and so on.
    */
   private long tempIdCounter;

   /**
    * UnmanagedEntry objects of managed collection types created in state 3; commit removes them
    * from the cache unless removeFromCache returns true.
    */
   private ArrayList<Object> newObjects = new ArrayList<Object>();

   private ReferenceQueue refQueue = new ReferenceQueue();

   /**
    * Set by setCustomLoader; it enables class renames in getExtent and the metadata change
    * tracking in prepareCommit and resetTxState.
    */
   private boolean customLoader;

   public ObjectSession(String dbPath, String user, String password,
                        PMF pmf)
      {
      // The thread's context loader is captured before any store is acquired because acquireStore
      // receives it.
      contextLoader = Thread.currentThread().getContextClassLoader();
      rootNode.setOwner(this);

      // These two prefixes select a store reached through the factory's data-store path with
      // credentials; every other path is opened as a file-based store.
      if (dbPath.startsWith("objectdb://") || dbPath.startsWith("objectdbs://"))
         {
         store = StoreFactory.getInstance().acquireDataStore(dbPath, user, password, pmf);
         }
      else
         {
         if (dbPath.startsWith("objectdb:"))
            {
            // The bare prefix is stripped so the remainder can be treated as a file path.
            dbPath = dbPath.substring("objectdb:".length());
            }

         // Passed to acquireStore to decide whether a missing database file may be created.
         boolean createDb = pmf.isAutoDatabaseCreationEnabled();

         try
            {
            // A canonical path gives the same store key for different spellings of one file; if
            // canonicalisation fails, the path is used as it is.
            dbPath = new File(dbPath).getCanonicalPath();
            }
         catch (IOException ignore) {
            }

         store = StoreFactory.getInstance().acquireStore(dbPath, dbPath,
                 contextLoader, createDb, false);
         // Copied from a static flag of the index-level session class, so local mode follows
         // whatever that flag holds when this session is built.
         localMode = com.fenvedex.index.ObjectSession.exclusiveMode;
         }

      // Reuses the registry the store already holds, and creates one only when the store has none.
      metaData = store.getStorage();
      if (metaData == null)
         {
         metaData = new HandleRegistry(store, getContextLoader());
         }

      // Called in both branches so the registry resolves classes through this session's loader.
      metaData.setLoader(contextLoader);

      // Must run after store and metaData exist, because the writers built here work against them.
      initStructures();
      }

   static private final String [] encodedNames =
                  {"mdyd1odqj1V|vwhp","jhwSurshuw|","mdyd1yhuvlrq"};

   // Default configuration of the PersistenceManager of a wrapped session
   private static PMF defaultPmf = new PMF();
   static {
      defaultPmf.setNontransactionalRead(true);
      defaultPmf.setNontransactionalWrite(false);
   }

   /**
    * Wraps an index session that is already open; wrapped is set so close never releases it back
    * to the StoreFactory.
    */
   public ObjectSession(com.fenvedex.index.ObjectSession indexSession)
      {
      rootNode.setOwner(this);
      store = indexSession;

      metaData = store.getStorage();
      if (metaData == null)
         {
         metaData = new HandleRegistry(store, getContextLoader());
         }

      wrapped = true;
      // A wrapped session has no caller-supplied PersistenceManager, so it builds its own from
      // defaultPmf, which allows non-transactional reads but not writes.
      pmImpl = new PMImpl(defaultPmf, this);

      initStructures();

      contextLoader = Thread.currentThread().getContextClassLoader();
      // The loader is scoped to this database name before it is given to the registry.
      contextLoader = ObjectClassLoader.forUnit(contextLoader, store.getDatabaseName());

      metaData.setLoader(contextLoader);
      }

   /**
    * Builds the commit pipeline: txContext and flushSet both hold changeTracker, and txContext is
    * then handed the two writers, so all three share one change log.
    */
   private void initStructures()
      {
      txContext = new ObjectGraphWriter(this);
      changeTracker = new StringLog();
      nameMap = new NamedEntryList();
      flushSet = new JournalWriter(txContext, changeTracker);
      txContext.setWriters(changeTracker, flushSet);
      }

   public void setPmImpl(PMImpl pmImpl)
      {
      this.pmImpl = pmImpl;
      }

   /**
    * Removes the reference between the PersistenceManagerImpl object and this
    * cache. For use in PersistenceManager.close() method.
    */
   public synchronized void release()
      {
      // Drops entries of collected objects first, so the walk below does not meet entries whose
      // objects are already gone.
      processReferenceQueue();

      try {
         // Clear the cache
         synchronized (identityMap)
            {
            // Walks state lists 9 down to 1; index 0 is never linked because registerEntry rejects
            // state 0.
            for (int i = stateLists.length; --i > 0;)
               {
               for (CacheEntry e = stateLists[i]; e != null; e = e.prevInList)
                  {
                  ObjectSession.identityMap.remove(e);
                  }
               }

            // Every list head is cleared after its entries leave the global identityMap, which
            // leaves this session's lists empty.
            Arrays.fill(stateLists, null);
            }

         newObjects = null;
         } finally
         {
         // Runs in finally so the store is released even if clearing the cache throws.
         close();
         }
      }

   public boolean isClosed()
      {
      // close nulls store, so a null store is the closed marker tested by readValue and
      // loadObject.
      return store == null;
      }

   protected void finalize()
      {
      close();
      }

   synchronized void close()
      {
      // Only a session that acquired its own store deregisters from it and hands it back to the
      // factory; a failure to deregister is ignored so the release still happens.
      if (!wrapped && store != null)
         {
         try
            {
            store.removeValue(this);
            } catch (RuntimeException ignore) {
            }

         StoreFactory.getInstance().releaseStore(store);
         }

      store = null;
      }

   public IndexService getStore()
      {
      return store;
      }

   public HandleRegistry getMetaData()
      {
      return metaData;
      }

   public PMImpl getPmImpl()
      {
      return pmImpl;
      }

   public ReferenceQueue getRefQueue()
      {
      return refQueue;
      }

   public ClassLoader getContextLoader()
      {
      return contextLoader;
      }

   /**
    * The object is made persistent before the name is checked, so it stays persistent even if the
    * name check then throws.
    */
   public void bindName(Object obj, String name)
      {
      NamedEntryList map = nameMap;

      CacheEntry owner = makePersistent(obj);

      if (name != null)
         {
         // A name is taken if it is already bound in this transaction, or if it was not unbound in
         // this transaction and the store refuses to reserve it through updateName.
         if (map.containsEntry(name) ||
              (!map.containsRemoved(name) && !store.updateName(name, false, this)))
            {
            throw ErrorMgr.newUserException("Name '" + name + "' is already in use.");
            }

         // The binding stays pending in nameMap until commit passes nameMap to the store.
         map.put(name, owner);
         }
      }

   public void unbindName(String name)
      {
      NamedEntryList map = nameMap;

      // A name bound in this same transaction is dropped from the pending map and released in the
      // store.
      if (map.remove(name))
         {
         store.removeName(name, this);
         }
      else if (map.containsRemoved(name) || !store.updateName(name, true, this))
         {
         throw ErrorMgr.newUserException("Name '" + name + "' cannot be found.");
         }
      else
         {
         map.addRemoved(name);
         }
      }

   /**
    * Adds an object into cache as new, to be stored on commit.
    * Returns the existing entry if the object is already in the cache.
    */
   public CacheEntry makePersistent(Object obj)
      {
      // A null result means the object is not cached yet; findEntry throws if another session owns
      // it.
      CacheEntry owner = findEntry(obj);

      if (owner == null)
         {
         owner = createEntry(obj, 3, this, null);
         }
      else
         {
         int state = owner.getState();
         switch (state)
            {
            // States 1 and 2 are reached through persistNontx and preModify for objects not yet
            // stored; they move to state 3 so commit writes them.
            case 1: case 2:

               changeState(owner, 3);
               break;

            case 8: case 9:

               throw ErrorMgr.newUserException("Deleted " + obj.getClass().getName() +
                          " instance cannot become persistent", obj);

            // Entries already in any other state are returned as they are, without saving state
            // again.
            default:

               return owner;
            }
         }

      // Only newly created or newly promoted entries reach this point; with restoreValues, their
      // field values are saved for a rollback.
      if (restoreValues)
         {
         owner.saveState(true);
         }

      return owner;
      }

   /**
    * Marks a persistent object as deleted.
    * @param obj    the instance to delete
    */
   public void deletePersistent(Object obj)
      {
      final CacheEntry owner = findEntry(obj);
      final int prevState = owner == null ? 0 : owner.getState();

      switch (prevState)
         {
         case 0: case 1: case 2:

            throw ErrorMgr.newUserException("Transient object cannot be deleted.", obj);

         // An entry created in this transaction moves to state 9, which prepareCommit never writes
         // and commit simply drops.
         case 3:

            preDelete(obj, owner, 9);
            break;

         case 4: case 5: case 7:

            // Pessimistic transactions lock the object with mode 2 before deleting it; optimistic
            // ones lock with mode 3 only when the entry is in state 7.
            if (!optimistic)
               {
               lockEntry(owner, 2);
               }
            else if (prevState == 7)
               {
               lockEntry(owner, 3);
               }

            preDelete(obj, owner, 8);
            break;

         case 6:

            preDelete(obj, owner, 8);
            break;

         case 8: case 9:

            return;  // already deleted

         default:

            throw ErrorMgr.newInternalException();
         }
      }

   /**
    * jdoPreDelete is called before the state change, so the callback still sees the object in its
    * previous state.
    */
   private void preDelete(Object obj, CacheEntry owner, int newState)
      {
      if (obj instanceof InstanceCallbacks)
         {
         ((InstanceCallbacks) obj).jdoPreDelete();
         }

      changeState(owner, newState);
      }

   /**
    * Detaches an unmodified object from the cache.
    * @param obj An arbitrary persistent instance in cache
    */
   public void makeTransient(Object obj)
      {
      CacheEntry owner = findEntry(obj);
      int state = owner == null ? 0 : owner.getState();

      switch (state)
         {
         // Untracked objects and states 1 and 2 are left alone without error.
         case 0: case 1: case 2:

            return;

         case 3: case 6: case 8: case 9:

            throw ErrorMgr.newUserException("Dirty object cannot become transient.", obj);

         // Clean states give up any store hold through releaseRead first, which reads the state,
         // and are then removed from all cache structures.
         case 4: case 5: case 7:

            releaseRead(owner);
            removeEntry(owner);
            return;

         default:

            throw ErrorMgr.newInternalException();
         }
      }

   /**
    * Makes an object persistent without a transaction: an uncached object gets a state 1 entry,
    * and a cached entry in state 4 or 7 moves to state 5.
    */
   public void persistNontx(Object obj)
      {
      CacheEntry owner = findEntry(obj);

      if (owner == null)
         {
         createEntry(obj, 1, this, null);
         }
      else
         {
         final int state = owner.getState();

         if (state == 4)
            {
            // With optimistic locking a state 4 entry moves to 5 without a reload; otherwise it is
            // reloaded, which requests lock flag 1 from the store when a pessimistic transaction
            // is active.
            if (optimistic)
               {
               changeState(owner, 5);
               }
            else
               {
               loadObject(owner, null, state, 5);
               }
            }
         else if (state == 7)
            {
            loadObject(owner, null, state, 5);
            }
         }
      }

   public void makeTransactional(Object obj, boolean mayCreate)
      {
      CacheEntry owner = findEntry(obj);

      // The states fall into three groups: those that return, those that break out to the
      // exception at the end, and state 1, whose entry is dropped from the cache.
      switch (owner == null ? 0 : owner.getState())
         {
         // For states 0, 3 and 6, mayCreate false returns quietly, while mayCreate true falls
         // through to the exception below.
         case 0: case 3: case 6:

            if (!mayCreate)
               {
               return;
               }
            break;

         case 1:

            removeEntry(owner);
            return;

         case 2: case 8: case 9:

            break;

         case 4: case 7:

            return;

         case 5:

            // In a pessimistic transaction the store hold is released before the entry is
            // relabelled state 4.
            if (!optimistic)
               {
               unloadEntry(owner);
               }
            changeState(owner, 4);
            return;

         default:       // undefined state

            throw ErrorMgr.newInternalException();
         }

      throw ErrorMgr.newUserException("Object cannot become " +
                 "transactional.", obj);
      }

   /**
    * Reloads the clean, dirty and deleted instances of the current
    * transaction into the clean state.
    */
   public void clearTxStates()
      {
      // Outside a transaction this does nothing; inside one, each entry in states 5, 6 and 8 is
      // reloaded into state 5.
      if (inTransaction)
         {
         transitionAll(5, 5);
         transitionAll(6, 5);
         transitionAll(8, 5);
         }
      }

   /**
    * Called after a save; the saved instances are reloaded as clean.
    */
   public void resetChanges()
      {
      // Only delegates, so a save reloads the same lists as clearTxStates.
      clearTxStates();
      }

   /**
    * Returns true while a tool started on the local store is running.
    */
   public boolean isBusy()
      {
      return store instanceof com.fenvedex.index.ObjectSession
           && ((com.fenvedex.index.ObjectSession) store).isBusy();
      }

   /**
    * The next entry is captured before loadObject because a reload that changes state relinks the
    * entry and overwrites its prevInList.
    */
   private void transitionAll(int fromState, int toState)
      {
      for (CacheEntry entry = stateLists[fromState]; entry != null;)
         {
         CacheEntry nextEntry = entry.prevInList;
         loadObject(entry, null, fromState, toState);
         entry = nextEntry;
         }
      }

   /**
    * Reloads an object from the data store.
    */
   public void refresh(Object obj, boolean mustExist)
      {
      CacheEntry owner = findEntry(obj);
      int state = owner == null ? 0 : owner.getState();

      // A state 4 entry is reloaded in place; a state 6 entry is reloaded into defaultState, which
      // drops its unsaved changes.
      if (state == 4)
         {
         loadObject(owner, null, state, state);
         }
      else if (state == 6)
         {
         loadObject(owner, null, state, defaultState);
         }
      else if (mustExist)
         {
         if (state == 0 || state == 1 || state == 2)
            {
            throw ErrorMgr.newUserException("Transient object cannot be refreshed.", obj);
            }
         }
      }

   public void flush()
      {
      // A remote store is first sent the IDs of all state 5 entries, and in optimistic mode also
      // of state 4 entries, through one addKeys call.
      if (!localMode)
         {
         LongArrayList commitBuf = commitBuffer;
         commitBuf.clear();

         // Collect the IDs of the transactional instances
         collectStateIds(5, commitBuf);
         if (optimistic)
            {
            collectStateIds(4, commitBuf);
            }

         store.addKeys(commitBuf.data, commitBuf.count, this);
         }

      // Callbacks run before the move, while entries are still in lists 5 and 4; the whole lists
      // then join list 7.
      preClearStates(5);
      preClearStates(4);

      moveStateList(5, 7);
      moveStateList(4, 7);
      }

   /**
    * Evicts the object from cache. Only unmodified instances can be evicted.
    * If necessary and possible, a call-back method is called.
    */
   public void evict(Object obj, boolean mustExist)
      {
      CacheEntry entry = findEntry(obj);

      if (entry == null)
         {
         if (mustExist)
            {
            throw ErrorMgr.newUserException("Object cannot be evicted.", obj);
            }
         }
      else
         {
         // Only states 4 and 5 are evicted; after jdoPreClear and releaseRead, the entry is moved
         // to state 7 and stays in the cache.
         switch (entry.getState())
            {
            case 4: case 5:

               if ((obj = entry.getObject()) instanceof InstanceCallbacks)
                  {
                  ((InstanceCallbacks) obj).jdoPreClear();
                  }

               // releaseRead must run before changeState because it decides what to release from
               // the entry's current state.
               releaseRead(entry);
               changeState(entry, 7);

            default:

               break;
            }
         }
      }

   /**
    * Creates, links and registers an entry for an object not yet cached, giving it a fresh
    * negative temporary ID.
    */
   public CacheEntry createEntry(Object obj, int state, ObjectSession owner,
                                 ObjectType ot)
      {
      if (obj == null)
         {
         throw new NullPointerException();
         }

      if (ot == null)
         {
         // Without an explicit type, the object's type comes from the registry.
         ot = metaData.getHandleForValue(obj);
         }

      // Temporary negative ID until the object is stored
      final long tmpId = --tempIdCounter;

      CacheEntry entry;
      if (obj instanceof PersistenceCapable)
         {
         entry = new ObjectStateManager();
         entry.initWithObject(obj, tmpId, state, owner, ot);
         }
      else
         {
         UnmanagedEntry unmanaged = new UnmanagedEntry();
         entry = unmanaged;
         unmanaged.initWithObject(obj, tmpId, state, owner, ot);

         // A managed collection value is tied to its entry with field index -1. Any other
         // collection value created in state 3 is marked unmanaged and queued in newObjects, so
         // commit can drop it again.
         if (ot instanceof ManagedCollectionType)
            {
            if (obj instanceof ManagedSysClass)
               {
               ((ManagedSysClass) obj).setOwner(unmanaged);
               ((ManagedSysClass) obj).setFieldIx(-1);
               }
            else if (state == 3)
               {
               unmanaged.markUnmanaged();
               newObjects.add(unmanaged);
               }
            }
         }

      linkToState(entry, state);

      // identityMap is shared by all sessions, so every access to it is synchronised on the map.
      synchronized (identityMap)
         {
         identityMap.put(entry);
         }

      if (state == 3)
         {
         // Numbers new entries in creation order within the transaction, for example 0, 1, 2 for
         // three makePersistent calls.
         entry.setSize(newCount++);
         }

      return entry;
      }

   /*
    * Index new instances by their assigned IDs.
    */
   private void indexNewObjects()
      {
      CacheEntry entry;

      if ((entry = stateLists[3]) != null)
         {
         LongHashTable ht = oidCache;

         do
            {
            ht.put(entry);
            entry = entry.prevInList;
            } while (entry != null);
         }
      }

   /**
    * Register new entry loaded from the store.
    */
   private void registerEntry(CacheEntry entry)
      {
      final int state;
      if ((state = entry.getState()) == 0)
         {
         throw ErrorMgr.newInternalException();
         }

      linkToState(entry, state);

      synchronized (identityMap)
         {
         identityMap.put(entry);
         }

      oidCache.put(entry);
      }

   /**
    * Removes all entries of the given state from the cache.
    */
   private void clearStateList(int state)
      {
      // Walks from the head through prevInList, detaching each entry, and then empties the list in
      // one step.
      CacheEntry entry;

      if ((entry = stateLists[state]) != null)
         {
         do
            {
            detachEntry(entry);
            entry = entry.prevInList;
            } while (entry != null);

         stateLists[state] = null;
         }
      }

   /**
    * Unlinks an entry from its state list and removes it from the cache.
    */
   public void removeEntry(CacheEntry entry)
      {
      // The entry is unlinked first, while its state still names the list it belongs to.
      unlinkEntry(entry);
      detachEntry(entry);
      }

   private void detachEntry(CacheEntry entry)
      {
      synchronized (identityMap)
         {
         identityMap.remove(entry);
         }
      // Entries with negative temporary IDs were never put into oidCache, so only non-negative
      // positions are removed.
      if (entry.getPosition() >= 0)
         {
         oidCache.remove(entry);
         }
      entry.onCommit();
      }

   /**
    * Looks up object in the persistence cache.
    */
   public CacheEntry findEntry(Object obj)
      {
      // The lookup is global; an entry of another session makes this method throw rather than
      // return.
      CacheEntry owner = identityMap.findByIdentity(obj);

      if (owner != null && owner.getOwner() != this)
         {
         throw ErrorMgr.newUserException(
               "Object belongs to a foreign PersistenceManager");
         }

      return owner;
      }

   /**
    * Moves all entries from given state to another state.
    */
   private void moveStateList(int fromState, int toState)
      {
      CacheEntry entry;
      // Nothing happens when the states are equal or the source list is empty; otherwise every
      // entry is relabelled and the tail, the oldest entry, is found.
      if (fromState != toState && (entry = stateLists[fromState]) != null)
         {
         CacheEntry tail;

         do
            {
            entry.setState(toState);
            entry = (tail = entry).prevInList;
            } while (entry != null);

         // Splices the moved chain on top of the target list. Example: source A→B (A is the head)
         // and target C give A→B→C, with C.nextInCache set to B and A as the new head of the
         // target list.
         if ((entry = stateLists[toState]) != null)
            {
            // Link to tail of target list
            tail.prevInList = entry;
            entry.nextInCache = tail;
            }

         // Move the whole list;
         stateLists[toState] = stateLists[fromState];
         stateLists[fromState] = null;
         }
      }

   /**
    * Invokes jdoPreClear on the instances of the given state.
    */
   private void preClearStates(int fromState)
      {
      // Runs jdoPreClear for each entry with callbacks; when the PMF flag is set, all fields of
      // the object are loaded before the callback.
      for (CacheEntry entry = stateLists[fromState]; entry != null; entry = entry.prevInList)
         {
         Object obj;

         if ((obj = entry.getObject()) instanceof InstanceCallbacks)
            {
            if (PMF.ms_isInJDOTCK)
               {
               ((ObjectStateManager) entry).loadAllFields((PersistenceCapable) obj);
               }
            ((InstanceCallbacks) obj).jdoPreClear();
            }
         }
      }

   /**
    * Restores the saved state of all entries of a list and moves them
    * to another list.
    */
   private void moveStateListWithHooks(int fromState, int toState)
      {
      // restoreState runs on every entry before the list is moved; with equal states, as in
      // moveStateListWithHooks(4, 4), only the restore happens.
      CacheEntry entry;

      if ((entry = stateLists[fromState]) != null)
         {
         for (; entry != null; entry = entry.prevInList)
            {
            entry.restoreState();
            }

         moveStateList(fromState, toState);
         }
      }

   /**
    * Clears all instances, rolling-back their changes. Used by PM.rollback().
    * @param fromState     source state list
    */
   private void clearStateWithHooks(int fromState)
      {
      // Restores each entry and then drops the list head; unlike clearStateList, it makes no
      // detachEntry call.
      CacheEntry entry;

      if ((entry = stateLists[fromState]) != null)
         {
         for (; entry != null; entry = entry.prevInList)
            {
            entry.restoreState();
            }

         // Remove the whole list;
         stateLists[fromState] = null;
         }
      }


   /**
    * Moves one entry from a state list to another.
    * @param entry   the CacheEntry to be moved
    * @param state   the state to which to change, must be CacheEntry state
    * @see CacheEntry
    */
   private void changeState(CacheEntry entry, int state)
      {
      entry.getState();
      // Unlinking must happen before setState, because unlinkEntry uses the old state to fix the
      // head of the list the entry is leaving.
      unlinkEntry(entry);

      entry.setState(state);
      linkToState(entry, state);
      // linkToState makes the entry the new head, so its link toward newer entries must be null.
      entry.nextInCache = null;
      }

   private void linkToState(CacheEntry entry, int state)
      {
      CacheEntry prev;

      // Pushes the entry as the new head: the old head becomes its prevInList and points back to
      // it through nextInCache.
      entry.prevInList = prev = stateLists[state];
      if (prev != null)
         {
         prev.nextInCache = entry;
         }

      stateLists[state] = entry;
      }

   private void unlinkEntry(CacheEntry entry)
      {
      // Bridges the two neighbours; when nextInCache is null the entry is the head, so the list
      // head moves to prevInList.
      if (entry.prevInList != null)
         {
         entry.prevInList.nextInCache = entry.nextInCache;
         }

      if (entry.nextInCache != null)
         {
         entry.nextInCache.prevInList = entry.prevInList;
         }
      else
         {
         stateLists[entry.getState()] = entry.prevInList;
         }
      }

   /**
    * Prepares an entry for modification of its object: moves it to a dirty
    * state and, if needed, saves the field values for restore.
    */
   public void preModify(CacheEntry entry)
      {
      final int state;

      // States 0, 2, 3 and 6 need no change; states 8 and 9 throw; any state outside 0 to 9 is an
      // internal error.
      switch (state = entry.getState())
         {
         case 0: case 2: case 3: case 6:

            break;

         case 1:

            // Outside a transaction a state 1 entry stays in state 1, but its values are still
            // saved when restoreValues is set.
            if (inTransaction)
               {
               changeState(entry, 2);
               }

            if (restoreValues)
               {
               entry.saveState(true);
               }

            break;

         case 4: case 7:

            if (inTransaction)
               {
               // Only an optimistic state 4 entry becomes dirty without a reload; otherwise the
               // entry is reloaded into state 6, which fetchData turns into lock flag 2 when
               // pessimistic, or 3 when optimistic from state 7.
               if (state != 7 && optimistic)
                  {
                  changeState(entry, 6);
                  }
               else
                  {
                  loadObject(entry, null, state, 6);
                  }
               }
            else
               {
               // Outside a transaction the write needs the non-transactional write setting; a
               // state 7 entry is then reloaded into state 4 so its fields exist before
               // modification.
               checkWriteAllowed();

               if (state == 7)
                  {
                  loadObject(entry, null, state, 4);
                  }
               }

            if (restoreValues)
               {
               entry.saveState(false);
               }

            break;

         case 5:

            // A pessimistic transaction takes lock mode 2 before the entry becomes dirty.
            if (!optimistic)
               {
               lockEntry(entry, 2);
               }

            changeState(entry, 6);

            if (restoreValues)
               {
               entry.saveState(false);
               }
            break;

         case 8: case 9:

            throw ErrorMgr.newUserException("Deleted object cannot be modified.", entry.getObject());

         default:

            throw ErrorMgr.newInternalException();
         }
      }

   /**
    * Throws if non-transactional writes are not allowed.
    */
   private void checkWriteAllowed()
      {
      // Reads the setting from the current transaction each time, so a change on the
      // PersistenceManager applies at once.
      if (!pmImpl.currentTransaction().getNontransactionalWrite())
         {
         throw ErrorMgr.newUserException("Object cannot be modified " +
                                          "without transaction");
         }
      }

   /**
    * Reloads a cached object through its owning session, if needed.
    */
   public static void refreshStatic(Object obj)
      {
      CacheEntry entry;
      if ((entry = ObjectSession.identityMap.findByIdentity(obj)) != null)
         {
         entry.getOwner().reloadEntry(entry, false);
         }
      }

   /**
    * Throws an internal error when a field of a cached managed object is not loaded; other entries
    * and uncached objects pass.
    */
   public static void checkLoaded(Object obj, int fieldIx)
      {
      CacheEntry entry;
      if ((entry = ObjectSession.identityMap.findByIdentity(obj)) instanceof
           ObjectStateManager)
         {
         if (!((ObjectStateManager) entry).isLoaded((PersistenceCapable) obj, fieldIx))
            {
            throw ErrorMgr.newInternalException();
            }
         }
      }

   /**
    * Marks the member's entry with dirty field -1, then follows weakOwners upward so each
    * registered owner in the chain is marked as well.
    */
   public static void clearSystemOwner(Object member)
      {
      CacheEntry owner;

      if ((owner = identityMap.findByIdentity(member)) != null)
         {
         owner.markFieldDirty(-1);
         }

      // Propagate to the owner of this object
      Object wownerRef;
      if ((wownerRef = weakOwners.get(member)) != null)
         {
         clearSystemOwner(((WeakReference) wownerRef).get());
         }
      }

   /**
    * Registers the same weak member-to-owner link as putWeakOwner.
    */
   public static void addOwnerRef(Object member, Object owner)
      {
      putWeakOwner(member, owner);
      }

   public static void putWeakOwner(Object obj, Object ref)
      {
      // The member is a weak key of the map and the owner is held through a WeakReference, so the
      // map keeps neither of them alive.
      weakOwners.put(obj, new WeakReference(ref));
      }

   public static void removeWeakOwner(Object obj, Object ref)
      {
      Object wref = weakOwners.get(obj);
      // Removes the mapping only if it still points to the given owner, so a later registration
      // under another owner is kept.
      if (wref != null && ((WeakReference) wref).get() == ref)
         {
         weakOwners.remove(obj);
         }
      }

   private ManagedSysClass systemClass;

   public void setSystemClass(ManagedSysClass systemClass2)
      {
      systemClass = systemClass2;
      }

   public ManagedSysClass getSystemClass()
      {
      return systemClass;
      }

   public Object getObjectId(Object obj)
      {
      final CacheEntry owner = findEntry(obj);

      if (owner == null)
         {
         return null;
         }

      int state = owner.getState();
      // Objects that were never persistent or are in states 1 and 2 have no ID.
      if (state == 1 || state == 2)
         {
         return null;
         }

      // Temporary IDs are replaced by the real ones on commit
      OID oid = new OID(owner.getPosition());
      if (oid.id < 0)
         {
         oidFixups.add(oid);
         oidFixups.add(owner);
         }

      return oid;
      }

   public Object getObjectById(Object oid, boolean validate)
      {
      if (oid instanceof OID)
         {
         try
            {
            // The OID class's loader is used while loading and cleared in finally, even when
            // loading throws.
            metaData.swapContextLoader(oid.getClass().getClassLoader());
            return loadById(((OID) oid).id, validate);
            } finally
            {
            metaData.clearContextLoader();
            }
         }
      else if (oid instanceof String)
         {
         String name = (String) oid;

         // A string "#" followed by digits is read as a numeric ID, so "#42" loads position 42; if
         // the rest does not parse, the whole string is used as a name.
         if (name.charAt(0) == '#')
            {
            try
               {
               return loadById(Long.parseLong(name.substring(1)), validate);
               } catch (NumberFormatException ignore)
               {
               }
            }

         return findByName(name, validate);
         }
      else
         {
         throw ErrorMgr.newUserException("Unexpected type of object ID");
         }
      }

   private Object findByName(String name, boolean validate)
      {
      Location pos;

      // Bindings pending in this transaction win over the store; a binding whose object is not set
      // yet is loaded through its key.
      if ((pos = nameMap.get(name)) != null)
         {
         CacheEntry entry = (CacheEntry) pos;
         Object obj = entry.getObject();

         if (obj != null)
            {
            return obj;
            }

         return getObjectByKey(entry, null);
         }

      // A name unbound in this transaction counts as missing even if the store still holds it.
      if (nameMap.containsRemoved(name))
         {
         throw ErrorMgr.newUserException("Object with name '" + name +
                     "' cannot be found.");
         }

      synchronized (store)
         {
         LocatedRecord loc;

         if ((loc = store.addStringKey(name, queryMode, this, loadKeyCache)) == null)
            {
            throw ErrorMgr.newUserException("Object with name '" + name +
                        "' cannot be found.");
            }

         // An object already cached for the position found is returned, so no second instance is
         // created.
         Object obj = findCachedById(loc.getPosition(), validate);

         if (obj != null)
            {
            return obj;
            }

         return loadObject(loc, loc, 0, defaultState);
         }
      }

   public Object loadById(long keyId, boolean validate)
      {
      Object obj;

      // Cache lookup comes first; the store is queried only on a miss, under the store lock.
      if ((obj = findCachedById(keyId, validate)) != null)
         {
         return obj;
         }

      synchronized (store)
         {
         LocatedRecord loc;
         if ((loc = store.addLongKey(keyId, queryMode, this, loadKeyCache)) == null)
            {
            throwNotFound(keyId);
            }

         return loadObject(loc, loc, 0, defaultState);
         }
      }

   public Object findCachedById(long position, boolean validate)
      {
      // Non-negative positions are looked up in oidCache; a stored position that differs from the
      // key is an internal error.
      if (position >= 0)
         {
         CacheEntry entry;
         Object obj;

         if (
              (entry = oidCache.get(position)) != null
                   &&
                   (obj = entry.getObject()) != null)
            {
            if (entry.getPosition() != position)
               {
               throw ErrorMgr.newInternalException();
               }

            // With validate, the entry may be reloaded, and the object is read again because a
            // reload can replace it.
            if (validate)
               {
               reloadEntry(entry, validate);
               return entry.getObject();
               }
            return obj;
            }
         }
      else
         {
         // Negative temporary IDs can belong only to entries created in this transaction, so state
         // list 3 is scanned and a miss throws instead of returning null.
         for (CacheEntry entry = stateLists[3]; entry != null; entry = entry.prevInList)
            {
            if (entry.getPosition() == position)
               {
               return entry.getObject();
               }
            }

         throwNotFound(position);
         }

      return null;
      }

   private void throwNotFound(long position)
      {
      throw ErrorMgr.newDataStoreException("Object with ID #" + position +
                  " cannot be found.");
      }

   /**
    * Same split as findCachedById, but returns the entry and returns null for an unknown temporary
    * ID instead of throwing.
    */
   public CacheEntry findEntryById(long position)
      {
      if (position >= 0)
         {
         return oidCache.get(position);
         }

      for (CacheEntry entry = stateLists[3]; entry != null; entry = entry.prevInList)
         {
         if (entry.getPosition() == position)
            {
            return entry;
            }
         }

      return null;
      }

   public void beginTx()
      {
      inTransaction = true;

      Transaction trans = pmImpl.currentTransaction();
      optimistic = trans.getOptimistic();
      restoreValues = trans.getRestoreValues();

      // Pessimistic transactions load objects into state 5 and query with mode 1; optimistic ones
      // against a remote store first release holds on state 4 entries.
      if (!optimistic)
         {
         queryMode = 1;
         defaultState = 5;
         } else if (!localMode)
         {
         // Release the locks of the non-transactional instances
         CacheEntry entry = stateLists[4];
         IndexService store = this.store;
         synchronized (store)
            {
            // Inside the store lock, the store's clearAll runs in finally so it follows the
            // removals even if one of them throws.
            store.removeIntKey(3, this);
            try
               {
               for (; entry != null; entry = entry.prevInList)
                  {
                  store.removeKey(entry.getPosition());
                  }
               } finally
               {
               store.clearAll();
               }
            }

         queryMode = 3;
         }
      }

   public void commit()
      {
      // The whole commit, including the list moves after the store update, runs under the store
      // lock.
      synchronized (store)
         {
         final boolean retainVal =
              pmImpl.currentTransaction().getRetainValues();

         try
            {
            prepareCommit(retainVal);

            // If the store update fails, the transaction is rolled back and the change log cleared
            // before the exception is rethrown; the finally block below still resets the writers.
            try
               {
               store.updateIndexEntry(changeTracker, flushSet, nameMap, this);
               } catch (RuntimeException ex)
               {
               rollback();
               changeTracker.clearEntries();
               throw ex;
               }

            // Transfer real IDs of objects assigned during the update
            if (!oidFixups.isEmpty())
               {
               // Pairs are read two at a time: index i holds the OID and i + 1 holds the entry
               // that now has its real position.
               for (int i = 0, count = oidFixups.size(); i < count; i += 2)
                  {
                  OID oid = (OID) oidFixups.get(i);
                  oid.id = ((CacheEntry) oidFixups.get(i + 1)).getPosition();
                  }
               }

            indexNewObjects();
            } finally
            {
            // Runs even on failure, so the next transaction starts with empty writers and no
            // pending names.
            flushSet.reset();
            changeTracker.reset();
            nameMap.clear();
            }

         if (!newObjects.isEmpty())
            {
            for (int i = newObjects.size(); --i >= 0;)
               {
               UnmanagedEntry entry = (UnmanagedEntry) newObjects.get(i);
               // Unmanaged collection entries queued in createEntry leave the cache after commit
               // unless removeFromCache returns true.
               if (!entry.removeFromCache())
                  {
                  removeEntry(entry);
                  }
               }

            newObjects.clear();
            }

         if (!retainVal)
            {
            preClearStates(3);
            preClearStates(5);
            preClearStates(6);
            }

         // With retainValues, committed objects stay in state 4; without it, they go to state 7
         // after jdoPreClear.
         final int clearState = (retainVal ? 4 : 7);

         moveStateList(3, clearState);
         moveStateList(5, clearState);
         moveStateList(6, clearState);

         // State 2 entries return to state 1, and deleted entries in 8 and 9 are detached from the
         // cache.
         moveStateList(2, 1);
         clearStateList(9);
         clearStateList(8);

         resetTxState();
         }
      }

   /**
    * Passes the transaction's changes to the journal writers.
    */
   private void prepareCommit(boolean retainVal)
      {
      // The writers see this transaction's lists: state 6 as a chain of changes, state 3 as a base
      // chain, and the state 8 entries added as deletions; state 9 entries are not passed.
      txContext.setManagedSysEnabled(retainVal);

      // Class metadata changes are written to the same change log only when a custom loader is in
      // use.
      if (customLoader)
         {
         metaData.writeChanges(changeTracker);
         }

      JournalWriter fs = flushSet;
      CacheEntry [] lists = stateLists;

      fs.setVerbose(optimistic);
      fs.writeChain(lists[6]);
      fs.writeBaseChain(lists[3]);
      fs.addEntries(lists[8]);

      txContext.clearEntry();
      }

   /**
    * Rolls back the current transaction.
    */
   public void rollback()
      {
      synchronized (store)
         {
         // Pending names are dropped whichever branch runs.
         nameMap.clear();

         // With restoreValues, entries in 4, 6 and 8 get their saved values back and end in state
         // 4, new entries in 3 and 9 are restored and their lists dropped, and state 5 moves to 4
         // without a restore.
         if (restoreValues)
            {
            moveStateListWithHooks(4, 4);
            moveStateListWithHooks(6, 4);
            moveStateListWithHooks(8, 4);

            clearStateWithHooks(3);
            clearStateWithHooks(9);

            moveStateList(5, 4);
            }
         else
            {
            // Without saved values, changed entries go to state 7 after jdoPreClear, and new
            // entries are detached from the cache.
            preClearStates(5);
            preClearStates(6);
            preClearStates(8);

            moveStateList(5, 7);
            moveStateList(6, 7);
            moveStateList(8, 7);

            clearStateList(3);
            clearStateList(9);
            }

         // State 2 entries have their saved values restored and go back to state 1 in both
         // branches.
         moveStateListWithHooks(2, 1);

         newObjects.clear();
         resetTxState();
         }
      }

   private void resetTxState()
      {
      if (customLoader)
         {
         metaData.clearChanges();
         }

      try
         {
         // Deregisters the session's transaction in the store; failures are ignored so the reset
         // always completes.
         store.removeValue(this);
         } catch (RuntimeException ignore)
         {
         }
      inTransaction = false;
      optimistic = false;
      restoreValues = false;

      // Back to non-transactional defaults; newCount restarts so the next transaction numbers its
      // new entries from 0.
      defaultState = 4;
      queryMode = 0;
      newCount = 0;
      oidFixups.clear();

      processReferenceQueue();
      }

   public boolean isInTransaction()
      {
      return inTransaction;
      }

   /**
    * Collects the IDs of all instances of the given state into commitBuf.
    */
   private void collectStateIds(int state, LongArrayList commitBuf)
      {
      for (CacheEntry entry = stateLists[state]; entry != null; entry = entry.prevInList)
         {
         commitBuf.add(entry.getPosition());
         }
      }

   public ObjectGraphWriter getTxContext()
      {
      return txContext;
      }

   public boolean isDirty()
      {
      // Also true when the registry has pending metadata changes and no entry is dirty.
      return hasDirtyEntries() || metaData.hasPendingChanges();
      }

   public boolean hasDirtyEntries()
      {
      // States 6, 3 and 8 and pending name changes count as dirty; state 9 does not.
      return stateLists[6] != null || stateLists[3] != null
           || stateLists[8] != null || !nameMap.isEmpty();
      }

   public PackedBuffer wrapBuffer(byte [] buf)
      {
      return new PackedBuffer(buf, 0);
      }

   public Object readValue(PackedBuffer src, CacheEntry owner, int fieldIx)
      {
      if (isClosed())
         {
         throw ErrorMgr.newFatalUserException("PersistenceManager is closed");
         }

      // Values of non-root owners carry a size prefix: 0 means null, a negative size means a bare
      // object reference with tag 0, and a positive size falls through to the tagged read.
      if (owner != rootNode)
         {
         int esize = src.readSkipSize();
         if (esize == 0)
            {
            return null;
            }
         else if (esize < 0)
            {
            return readObjectRef(src, 0);
            }
         }

      return readValueTagged(src, owner, fieldIx);
      }

   /**
    * Reads a tagged value from the buffer.
    */
   public Object readValueTagged(PackedBuffer src, CacheEntry owner, int fieldIx)
      {
      byte tag;

      // A non-negative tag is a reference (0 means null); -1 is followed by one byte read as
      // unsigned, an index from 0 to 255 into valueStack; any other negative tag is an embedded
      // value whose tag is its bitwise complement, so -5 becomes 4 before decodeTag.
      if ((tag = src.readByte()) >= 0)
         {
         if (tag == 0)
            {
            return null;
            }

         return readObjectRef(src, src.decodeTag(tag));
         }
      else if (tag == -1)
         {
         // Back reference to a value read earlier
         return valueStack[src.readByte() & 0xFF];
         }

      // Store owner and owner's field index in session,
      // for later assignment to a ManagedSysClass instance being created.

      if (owner != null && valueStackTop == 1)
         {
         int pOwnerIx = currentFieldIx;
         CacheEntry pOwner = currentOwner;
         try
            {
            currentOwner = owner;
            currentFieldIx = fieldIx;
            return readFieldValue(src.decodeTag(~tag), src);
            } finally
            {
            currentOwner = pOwner;
            currentFieldIx = pOwnerIx;
            }
         }

      return readFieldValue(src.decodeTag(~tag), src);
      }


   public Object readObjectRef(PackedBuffer src, int decodedTag)
      {
      // Retrieve reference from cache or make new instance
      long oid = src.readPackedLong();
      Object value;

      // A reference to an object already cached resolves to that instance, whatever its tag.
      if ((value = findCachedById(oid, false)) != null)
         {
         return value;
         }

      // The shared loadKey is reused for the lookup below; loadObject copies it into any new
      // entry, so later reuse does not change that entry.
      Location key = loadKey;
      key.setPosition(oid);

      // Dynamic instance
      if (decodedTag != 0 && HandleRegistry.isDynamicId(decodedTag))
         {
         ObjectStateManager entry = new ObjectStateManager();
         UserClassMeta m = (UserClassMeta) metaData.getHandleById(decodedTag);
         entry.initFromRecord(key, 7, this, m);
         value = m.newPersistenceCapable(entry);
         entry.setObject(value);

         registerEntry(entry);

         return value;
         }
      
      // Other references are loaded immediately into defaultState.
      return loadObject(key, null, 0, defaultState);
      }

   /**
    * Reads an embedded value of the type given by its tag.
    */
   private Object readFieldValue(int tagId, PackedBuffer src)
      {
      ObjectType md = metaData.getHandleById(tagId);
      Object value = md.readValue(null, src, this);

      // Embedded system values are tied to the entry and field being read; collections and arrays
      // are registered as weak members of the owner object so clearSystemOwner can reach it.
      if (!(md instanceof UserClassMeta))
         {
         if (value instanceof ManagedSysClass)
            {
            ((ManagedSysClass) value).setOwner(currentOwner);
            ((ManagedSysClass) value).setFieldIx(currentFieldIx);
            }
         else if (md instanceof ManagedCollectionType || md instanceof ArrayType)
            {
            ObjectSession.putWeakOwner(value, currentOwner.getObject());
            }
         }

      return value;
      }

   /**
    * Looks up entry by its internal key.
    */
   public Object getObjectByKey(Locatable key, LocatedRecord loadId)
      {
      long position = key.getPosition();
      // Position 0 is never a valid key here and raises an internal error.
      if (position == 0)
         {
         throw ErrorMgr.newInternalException();
         }

      Object obj;
      if ((obj = findCachedById(position, false)) != null)
         {
         return obj;
         }

      return loadObject(key, loadId, 0, defaultState);
      }

   public void preSerialize2(Object obj)
      {
      CacheEntry entry;
      // Managed objects prepare through their state manager; other entries are reloaded if needed.
      if ((entry = findEntry(obj)) instanceof ObjectStateManager)
         {
         ((ObjectStateManager) entry).preSerialize((PersistenceCapable) obj);
         }
      else
         {
         reloadEntry(entry, false);
         }
      }

   public void reloadEntry(CacheEntry entry, boolean verify)
      {
      try
         {
         // Synchronised on the PersistenceManager so concurrent reloads of one session do not
         // interleave.
         synchronized (pmImpl)
            {
            int state = entry.getState();

            // Reads as state 7, or state 4 when verify is set or the transaction is pessimistic
            // (defaultState 5); other states are not reloaded.
            if (state == 7 || state == 4
                 &&
                 (verify || defaultState == 5))
               {
               loadObject(entry, null, state, defaultState);
               }
            }
         } catch (RuntimeException rex)
         {
         // Runtime failures are passed through ErrorMgr.onError before they propagate.
         throw ErrorMgr.onError(rex);
         }
      }

   /**
    * Loads an object from the store, either into an existing cache entry
    * or into a new one.
    */
   public Object loadObject(Locatable key, LocatedRecord loadId, int prevState, int migrateTo)
      {
      int savedDepth = loadDepth;

      if (isClosed())
         {
         throw ErrorMgr.newFatalUserException("PersistenceManager is closed");
         }

      // Everything below runs under the store lock; loadDepth is restored in finally, however the
      // load ends.
      synchronized (store)
         {
         try
            {
            Object retObj = null;

            try
               {
               // Entries of collected objects are released before new data is read.
               processReferenceQueue();

               LocatedRecord loc;
               // A caller that already fetched the record passes it as loadId; otherwise fetchData
               // requests it with the lock flags for this state change.
               if (loadId == null)
                  {
                  loc = fetchData(key, prevState, migrateTo);
                  }
               else
                  {
                  loc = loadId;
                  }

               savedDepth = loadDepth;

               loadDepth = loc.position + loc.tag;

               // The record begins with its own ID; a mismatch with the requested position is
               // raised as a data store error.
               long locId = loc.readPackedLong();
               if (loc.getPosition() != locId)
                  {
                  throw ErrorMgr.newDataStoreException("Mismatched object IDs " +
                              loc.getPosition() + " != " + locId);
                  }

               final CacheEntry entry;
               int tagId = loc.readTagged();
               ObjectType pMeta = metaData.getHandleById(tagId);
               // An existing entry is filled in place, and its metadata is replaced if the stored
               // type differs.
               if (key instanceof CacheEntry)
                  {
                  CacheEntry eey = (CacheEntry) key;

                  if (pMeta != eey.getMetaData())
                     {
                     eey.setMetaData(pMeta);
                     }

                  retObj = pMeta.readValue(eey, loc, this);

                  // Re-register the entry if a new instance was created
                  if (retObj != eey.getObject())
                     {
                     synchronized (identityMap)
                        {
                        identityMap.remove(eey);
                        eey.setObject(retObj);
                        identityMap.put(eey);
                        }
                     }

                  // Only a real state change relinks the entry; a plain refresh keeps its position
                  // in its list.
                  if (migrateTo != prevState)
                     {
                     changeState(eey, migrateTo);
                     }

                  entry = eey;
                  } else
                  {
                  // Records of user classes get a managed state entry; all other types get an
                  // UnmanagedEntry.
                  if (pMeta instanceof UserClassMeta)
                     {
                     entry = new ObjectStateManager();
                     } else
                     {
                     entry = new UnmanagedEntry();
                     }
                  // The key's position is copied before initFromRecord, and the object is set
                  // before registerEntry so identityMap can index it.
                  entry.copyFrom(key);
                  entry.setMetaData(pMeta);
                  entry.setState(migrateTo);

                  entry.initFromRecord(key, migrateTo, this, pMeta);
                  retObj = pMeta.readValue(entry, loc, this);

                  entry.setObject(retObj);
                  registerEntry(entry);
                  }

               entry.setSize(loc.getSize());

               if (retObj instanceof InstanceCallbacks)
                  {
                  ((InstanceCallbacks) retObj).jdoPostLoad();
                  }

               if (retObj instanceof ManagedSysClass)
                  {
                  ((ManagedSysClass) retObj).setOwner(entry);
                  ((ManagedSysClass) retObj).setFieldIx(-1);
                  }
               } 
            catch (RuntimeException ex)
               {
               unloadEntry(key);
               throw ex;
               }

            return retObj;
            } finally
            {
            loadDepth = savedDepth;
            }
         }
      }

   private LocatedRecord fetchData(Locatable key, int prevState, int migrateTo)
      {
      LocatedRecord loc = new LocatedRecord();
      final LocatedRecord upStreamLoc;

      // Lock mode requested with the data
      int fetchFlags = 0;
      // No lock is requested outside a transaction, for local stores, or when the state does not
      // change.
      if (!inTransaction || localMode || prevState == migrateTo)
         {
         // no lock
         }
      else if (!optimistic)
         {
         // Pessimistic: flag 1 for loads into state 5 and flag 2 for loads into state 6; other
         // targets request 0.
         if (migrateTo == 5)
            {
            fetchFlags = 1;
            } 
         else if (migrateTo == 6)
            {
            fetchFlags = 2;
            }
         }
      else
         {
         // Optimistic: flag 3 only for entries coming from state 7 or from no entry (0).
         if (prevState == 7 || prevState == 0)
            {
            fetchFlags = 3;
            }
         }

      upStreamLoc = store.addRefKey(key, fetchFlags, this, loc);
      // A missing record becomes a data store exception naming the requested ID.
      if (upStreamLoc == null)
         {
         throwNotFound(key.getPosition());
         }

      return upStreamLoc;
      }

   public void pushValue(Object obj)
      {
      if (valueStackTop >= valueStack.length)
         {
         // The array is grown only when full, so indices handed out earlier stay valid for back
         // references.
         valueStack = (Object []) SupportUtils.growArray(valueStack);
         }

      valueStack[valueStackTop++] = obj;
      }

   public void popValue()
      {
      // The slot is nulled so the stack keeps no reference to values already read.
      valueStack[--valueStackTop] = null;
      }

   public ObjectStateManager getRootNode()
      {
      return rootNode;
      }

   public FieldStateManager newFieldContext(UserClassMeta cm)
      {
      // Uses the owner and field recorded by readValueTagged, so it is meaningful only while a
      // top-level value is being read.
      return new FieldStateManager(currentOwner, currentFieldIx, cm);
      }

   public int getLoadDepth()
      {
      return loadDepth;
      }

   /**
    * Removes the entries of garbage collected objects from their sessions.
    */
   public void processReferenceQueue()
      {
      ReferenceQueue queue = getRefQueue();
      EntryReference ref;
      // Each collected object's entry is released in the store and removed through the session
      // that owns it, which may not be this one.
      while ((ref = (EntryReference) queue.poll()) != null)
         {
         CacheEntry entry = ref.getEntry();
         ObjectSession owner = entry.getOwner();

         if (owner != null)
            {
            owner.unloadEntry(entry);
            owner.removeEntry(entry);
            }
         }
      }

   public ObjectGraphWriter getTxState()
      {
      return txContext;
      }

   /**
    * Requests a lock on the object's ID in the store.
    */
   public void lockEntry(Locatable key, int mode)
      {
      // Against a remote store, asks for a lock on the position with the given mode; local mode
      // takes no locks.
      if (!localMode)
         {
         store.removeLongKey(key.getPosition(), mode, this);
         }
      }

   /**
    * Releases the object's ID in the store, ignoring failures.
    */
   public void unloadEntry(Locatable key)
      {
      // Tolerates a closed session (null store) and ignores every exception, so it can run on
      // error paths.
      if (!localMode && store != null)
         {
         try
            {
            store.setKeyValue(key.getPosition(), this);
            } catch (Exception ignore)
            {
            }
         }
      }

   /*
    * Releases the object's ID in the store for the states that hold it.
    */
   public void releaseRead(CacheEntry entry)
      {
      // Only remote transactions hold IDs. State 4 is released only when optimistic, states 5, 6
      // and 8 always, and other states never.
      if (inTransaction && !localMode)
         {
         switch (entry.getState())
            {
            case 4:

               if (!optimistic)
                  {
                  return;
                  }
               break;

            case 5: case 6: case 8:

               break;

            default:

               return;
            }

         store.setKeyValue(entry.getPosition(), this);
         }
      }

   public ResultIterator getExtent(String qname, boolean subs)
      {
      // With a custom loader, class names are mapped through the registry's renames before the
      // store query.
      if (customLoader)
         {
         qname = metaData.applyRenames(qname);
         }

      ResultIterator iter = store.openQuery(qname, subs);
      if (iter == null)
         {
         return new EmptyIterator();
         }
      iter.setSession(this);

      final CacheEntry created = stateLists[3];
      final CacheEntry deleted = stateLists[8];

      // Unless the cache is ignored, new and deleted entries of matching classes in this
      // transaction are gathered so the store results can be adjusted in memory.
      if (
           (created != null || deleted != null)
                &&
                !pmImpl.getIgnoreCache())
         {
         ObjectType md = metaData.getHandleForName(qname, true);
         ArrayList<Object> createdEntries = null, deletedEntries = null;

         CacheEntry entry;
         if (created != null)
            {
            createdEntries = new ArrayList<Object>();
            // Each list is walked from its head and stops after the entry whose prevInList is
            // null.
            for (entry = created; ; entry = entry.prevInList)
               {
               ObjectType em = entry.getMetaData();
               if (em instanceof UserClassMeta
                    &&
                    isSameClass((UserClassMeta) em, md, subs))
                  {
                  createdEntries.add(entry);
                  }
               if (entry.prevInList == null)
                  {
                  break;
                  }
               }
            }

         if (deleted != null)
            {
            deletedEntries = new ArrayList<Object>();
            for (entry = deleted; ; entry = entry.prevInList)
               {
               ObjectType em = entry.getMetaData();
               if (em instanceof UserClassMeta
                    &&
                    isSameClass((UserClassMeta) em, md, subs))
                  {
                  deletedEntries.add(entry);
                  }
               if (entry.prevInList == null)
                  {
                  break;
                  }
               }
            }

         // The store iterator is wrapped with the lists gathered; a list stays null when its state
         // list was empty.
         iter = new FilteredIterator(iter, createdEntries, deletedEntries);
         }

      iter.setSession(this);

      return iter;
      }

   private boolean isSameClass(UserClassMeta em, ObjectType md, boolean subs)
      {
      // Classes match by name, so equal names from different loaders count as the same; with subs,
      // the superclass metadata chain is also compared by identity.
      if (em.getJavaClass().getName().equals(md.getJavaClass().getName()))
         {
         return true;
         }

      if (subs)
         {
         for (; (em = em.getSuperMeta()) != null; )
            {
            if (em == md)
               {
               return true;
               }
            }
         }

      return false;
      }

   public void prepareQuery(QueryImpl query)
      {
      // A fresh compiler is attached to the query before compiling, so the query holds its handler
      // from then on.
      QueryCompiler iqlc = new QueryCompiler();
      query.setQueryHandler(iqlc);
      iqlc.compile(store, this, query, false);
      }

   public Collection executeQuery(QueryImpl query, Object pArray)
      {
      try
         {
         Class candidateClass = query.getCandidateClass();
         if (candidateClass != null)
            {
            // The candidate class's loader is used for the query and cleared in finally on every
            // path.
            metaData.swapContextLoader(candidateClass.getClassLoader());
            }

         // In-memory candidate collections are filtered by the cached path; everything else is run
         // by the store.
         if (query.getCandidates() instanceof Collection)
            {
            return executeCached(query, pArray);
            }

         return store.findAll(this, query, pArray);
         } finally
         {
         metaData.clearContextLoader();
         }
      }

   public Collection executeCached(QueryImpl query, Object pArray)
      {
      QueryCompiler pqlic;

      // The query handler is created and compiled only on first use, then reused for later
      // executions.
      if ((pqlic = query.getQueryHandler()) == null)
         {
         query.setQueryHandler(pqlic = new QueryCompiler());
         }

      if (pqlic.getQuery() == null)
         {
         pqlic.compile(store, this, query, false);
         }

      int savedDefault;
      savedDefault = defaultState;
      // Objects loaded while a cached query runs enter state 4; the previous default is restored
      // in finally.
      defaultState = 4;
      try
         {
         return pqlic.execute(pArray);
         } finally
         {
         defaultState = savedDefault;
         }
      }

   public void setCustomLoader(ClassLoader ldr)
      {
      // Enables the custom loader paths and replaces the registry's loader; unlike replaceLoader,
      // cached entries are kept.
      customLoader = true;
      contextLoader = ObjectClassLoader.forUnit(ldr, store.getDatabaseName());

      metaData.replaceLoader(contextLoader);
      registerLoaderClasses(ldr);
      }

   /**
    * Assigns a new class loader and clears the cache.
    */
   public void replaceLoader(ClassLoader ldr)
      {
      contextLoader = ObjectClassLoader.forUnit(ldr, store.getDatabaseName());
      metaData.setLoader(contextLoader);
      registerLoaderClasses(contextLoader);
      // All cached entries are dropped after the loader change.
      clearAllStates();
      }

   public void clearAllStates()
      {
      // Clears lists 9 down to 1; index 0 is never linked.
      for (int i = stateLists.length; --i > 0;)
         {
         clearStateList(i);
         }
      }

   private void registerLoaderClasses(ClassLoader ldr)
      {
      try
         {
         Enhancer enr = new Enhancer();
         enr.setSkipOutputChecks(true);
         enr.setClassLoader(ldr);

         final ClassFilter specs = new ClassFilter();
         // Every name returned by getKeyNames becomes a class spec for the enhancer, which runs
         // with output checks skipped; runtime failures are ignored.
         String [] keyNames = store.getKeyNames();
         for (int i = keyNames.length; --i >= 0;)
            {
            specs.addClassSpec(keyNames[i]);
            }

         enr.enhance(specs, null, false);
         } catch (RuntimeException ex)
         {
         // failures are ignored
         }
      }

   public boolean isCustomLoader()
      {
      return customLoader;
      }

   public String [] getNames()
      {
      // Combines pending bindings from this transaction with the names the store reports.
      return nameMap.mergeNames(store.getIndexNames());
      }

   public ObjectType getClassMeta(Object persObj)
      {
      CacheEntry owner;
      if ((owner = identityMap.findByIdentity(persObj)) != null)
         {
         ObjectType md;
         // Metadata of a cached entry is used only if it is persistable; otherwise the type comes
         // from the registry.
         if ((md = owner.getMetaData()).isPersistable())
            {
            return md;
            }
         }

      return metaData.getHandleForValue(persObj);
      }
   }
