/*
 * Runs a database engine over one page file. The constructor loads the class catalog, object block
 * manager, unique-name tree and reference map from pages 1 to 4, and the lookup methods read
 * object records through the block manager, optionally taking a lock. Pending changes arrive as a
 * string log, a journal and a named-entry list, which prepareChanges replays in that order;
 * updateIndexEntry then flushes them, while findMatching and any failure roll storage back and
 * reload every structure. Locks, name reservations and tool fields are shared state guarded by the
 * session monitor, and acquireLock waits on that monitor between retries. For garbage collection,
 * markReachable gathers candidate ids, roots and references, deleteUnreachable merges candidate
 * and reachable sources to delete objects, and updateRoots and writeReachableRecord feed a running
 * collector.
 */
package com.fenvedex.index;

import com.fenvedex.export.ExportTask;
import com.fenvedex.export.ExtentBuilder;
import com.fenvedex.export.GarbageCollector;
import com.fenvedex.export.RebuildTask;
import com.fenvedex.export.Task;
import com.fenvedex.export.TaskThread;
import com.fenvedex.index.journal.JournalWriter;
import com.fenvedex.index.journal.NamedEntryList;
import com.fenvedex.index.journal.StringLog;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.index.page.BlockObjectIndex;
import com.fenvedex.index.page.PageBlock;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.scan.RecordIterator;
import com.fenvedex.storage.FileHeader;
import com.fenvedex.storage.Page;
import com.fenvedex.storage.PageFile;
import com.fenvedex.storage.PageType;
import com.fenvedex.storage.RecordCursor;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.Location;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.merge.MergeCombiner;
import com.fenvedex.io.merge.MergeSource;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.value.ObjectIdValue2;
import com.fenvedex.field.value.StringValue;
import com.fenvedex.value.primitive.IntValue;
import com.fenvedex.result.CompositeIterator;
import com.fenvedex.result.EmptyIterator;
import com.fenvedex.result.ResultIterator;
import com.fenvedex.query.QueryCompiler;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.QueryImpl;
import com.fenvedex.jdo.ToolThread;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.jdo.JDODataStoreException;

/*
 * Database engine over a single database file: object lookup, locking,
 * queries, index updates and maintenance tools.
 */

public final class ObjectSession implements IndexService, PageType {
	
	// --------------------------- Constants ---------------------------
	
	// Exclusive mode flag can be set according to a system property
	public static boolean exclusiveMode;
	static {
		try {
			// Boolean.getBoolean is true only when the property holds "true", ignoring case. A
			// security manager that denies property access leaves the flag false, so
			// checkOptimisticLock keeps checking.
			exclusiveMode = Boolean.getBoolean("com.fenvedex.mode.exclusive");
		} catch (AccessControlException e) {/* Ignore */}
	}	
	
	// ---------------------------- Fields ----------------------------
	
	private int mode = 1;

	/**
	 * Database name
	 */
	private String databaseName;

	private String connectionUrl;
	
	private int transactionCount;

	/**
	 * The database file
	 */
	protected PageFile storage;

	/**
	 * Resolves type ids to ObjectType handles for index routing and the collector. commit resets
	 * it, and releaseResources clears its transient references after a rollback.
	 */
	private HandleRegistry fileSet;

	/**
	 * Header of the page file. It supplies a fresh queryId for each query execution and gets
	 * reserveIds after a collector deletion pass.
	 */
	private FileHeader statistics;
	
	/**
	 * The index of persistent classes
	 */
	private ClassIndex catalog;
	
	/**
	 * Read from page 4. It is passed to every load and delete in the object store, reloaded on
	 * rollback, and scanned by markReachable for collection candidates.
	 */
	private BlockObjectIndex referenceMap;
	
	/**
	 * Read from page 3. It maps a StringValue key to an ObjectIdValue2, and addStringKey and
	 * updateName use it for unique names. Named-entry replay and the collector's root search also
	 * go through it.
	 */
	private BTreeIndex extentManager;
	
	/**
	 * Read from page 2. It reads, loads and deletes object records, and storage.flush(objectStore)
	 * writes out its changes.
	 */
	private BlockManager objectStore;
	
	/**
	 * A map of currently active locks
	 */
	private LongKeyMap locks = new LongKeyMap();
	
	/**
	 * Lock acquisition retry limit and wait time (ms)
	 */
	private int lockRetryMax;
	/**
	 * Milliseconds passed to wait between lock attempts; see the constructor for its default.
	 */
	private long lockRetryWait;

	/**
	 * Runtime list of unique names reserved by current transactions
	 */
	private HashMap reservedNames = new HashMap(101, 0.5f);

	/**
	 * Default lock type
	 */
	private int defaultLockType;
	
	/**
	 * Default lock owner
	 */
	private Object defaultLockOwner;
	
    /**
     * Whether a persistence manager is created for this session
     */
    private boolean usePersistenceManager;
    
    /**
     * Each of these tool fields keeps the last task of its kind, so createToolTask can refuse a
     * second concurrent run and isBusy can check for any running one.
     */
    private GarbageCollector garbageCollector;
    
    private ExtentBuilder extentBuilder;
    
    private RebuildTask indexBuilder;
    
    // -------- JDO Implementation ------------
    
    private PMImpl persistenceManager;

	// --------------------------- Database Operations ---------------------------

    public ObjectSession(String dbName, String url, ClassLoader processClassPath,
    		boolean readOnly, boolean usePerManager) {
    	this.databaseName = dbName;
    	this.connectionUrl = url;
    	
    	// The page file is opened first because the header and every structure below are read from
    	// it. The readOnly flag is handed only to the page file.
    	this.storage = new PageFile(dbName, readOnly);
    	this.statistics = this.storage.getHeader();
        this.usePersistenceManager = usePerManager;
        
        // Initialize structures
        this.catalog = (ClassIndex) storage.readPage(1);
        // Together with the catalog on page 1, pages 2 to 4 hold the block manager, the
        // unique-name tree and the reference map. Each cast expects the page at that number to be
        // of that type and throws ClassCastException otherwise.
        this.objectStore = (BlockManager) storage.readPage(2);
        this.extentManager = (BTreeIndex) storage.readPage(3);
        this.referenceMap = (BlockObjectIndex) storage.readPage(4);
        
        // The registry is built before setStorage below, because the catalog is given this
        // registry rather than the page file.
        this.fileSet = new HandleRegistry(this, processClassPath);
        
        // A cache-layer session is built around this engine only when requested, and its
        // persistence manager is kept so commit can close it. Otherwise persistenceManager stays
        // null and commit skips it.
        if (usePerManager) {
        	com.fenvedex.cache.ObjectSession cacheSession = 
        			new com.fenvedex.cache.ObjectSession(this);
        	this.persistenceManager = cacheSession.getPmImpl();
        }
        
        this.catalog.setStorage(this.fileSet);
        this.objectStore.setStore(this);

        // Determine lock retry limit and wait.
        this.lockRetryMax = Integer.getInteger(
        		"com.fenvedex.lock.retry.max", 40).intValue();
        // With the defaults, a contested lock gets 40 retries with a 50 ms wait each, roughly 2
        // seconds before failing. Integer.getInteger also falls back to the default when the
        // property is not a valid integer.
        this.lockRetryWait = Integer.getInteger(
        		"com.fenvedex.lock.retry.wait", 50).intValue();
    }
    
    public int getPageSize() {
    	// Returns the mode value, which starts at 1 and changes only through setMode.
    	return mode;
    }
    
    public void setMode(int mode) {
    	this.mode = mode;
    }
    
    public String getDatabaseName() {
    	return databaseName;
    }

    /**
     * The null check makes closing the page file happen once. After this, every method that
     * touches storage would hit a null reference, so none may be called. The persistence manager
     * is closed on each call.
     */
    public void commit() {
        if (this.storage != null) {
            this.storage.close();
            this.fileSet.onReset();
            this.storage = null;
        }
        
        if (this.usePersistenceManager) {
        	persistenceManager.close();
        }
    }
    
    public HandleRegistry getStorage() {
        return this.fileSet;
    }
    
    public ClassIndex getCatalog() {
    	return this.catalog;
    }

    public PageFile getStorage2() {
        return this.storage;
    }

    @Override
	public boolean isReadOnly() {
        return false;
    }

    // --------------------------- Object Index ---------------------------

    public synchronized LocatedRecord getNodeAt(int typeId, LocatedRecord searckKey) {
		// The type id becomes the record's position and the catalog's field page number its size,
		// and objectStore reads the stored record into the caller's object. For a field page of 0
		// the method returns null, but the key's position has already been overwritten.
		searckKey.setPosition(typeId);
		int ix1 = catalog.getFieldPage(typeId);
        if (ix1 == 0) {
         	return null;
        }
        searckKey.setSize(ix1);
        objectStore.readObject(searckKey);
        return searckKey;
    }
    
    /**
     * Looks the class up by name and lets it write its own key into metaKey before the read.
     * Returns null, leaving metaKey untouched, when no class has that name.
     */
    public synchronized LocatedRecord getNodeByName(String typeName, LocatedRecord metaKey) {
        IndexedClass parentNode = this.catalog.findClassByName(typeName);
        if (parentNode == null) {
        	return null;
        }
        
        parentNode.writeKey(metaKey);
        objectStore.readObject(metaKey);
        return metaKey;
    }
    
    /**
     * Returns the position that the class writes into a fresh key, narrowed to int. An unknown
     * name gives 0.
     */
    public int getIdByName(String userName) {
        IndexedClass metaKey = catalog.findClassByName(userName);
        if (metaKey == null) {
         	return 0;
        }
        
        LocatedRecord searchKey = new LocatedRecord();
        
        metaKey.writeKey(searchKey);
        return (int) searchKey.getPosition();
    }
    
    public synchronized LocatedRecord addLongKey(long id, int lock, Object lockOwner, LocatedRecord record) {
        // The size is set to 0 because only the id is known here. The lock is requested after the
        // load, so a lock failure throws after the record has been read. The finally block clears
        // the page cache on every path.
        try {
            record.setPosition(id);
            record.setSize(0);
            LocatedRecord result = objectStore.loadObject(record, this.referenceMap);
            if (lock != 0) {
                this.acquireLock(id, lock, lockOwner);
            }
            return result;
        } finally {
            this.storage.clearCache();
        }
    }
    
    public synchronized LocatedRecord addRefKey(Locatable key, int lock, Object lockOwner, LocatedRecord record) {
        // Same as addLongKey, except that both position and size come from the caller's Locatable.
        try {
            long id;
            record.setPosition(id = key.getPosition());
            record.setSize(key.getSize());
            LocatedRecord result = objectStore.loadObject(record, this.referenceMap);
            if (lock != 0) {
                this.acquireLock(id, lock, lockOwner);
            }
            return result;
        } finally {
            this.storage.clearCache();
        }
    }
    
    public synchronized LocatedRecord addStringKey(String uniqueKey, int lock, Object lockOwner, LocatedRecord record) {
        // Builds a key of the tree's own type, then resolves the unique name to an object id and
        // loads that object through addRefKey. A name missing from the tree gives null, and no
        // lock is taken.
        StringValue equalityKey = (StringValue) this.extentManager.newKey();
        equalityKey.setValue(uniqueKey);
        ObjectIdValue2 idKey = (ObjectIdValue2) this.extentManager.find(equalityKey, true);
        if (idKey == null) {
            return null;
        }
        
        return this.addRefKey((Location)idKey.getValue(), lock, lockOwner, record);
    }
    
    // ---------------------------- Query Index ----------------------------
    
    public synchronized ResultIterator openQuery(String className, boolean subtypes) {
    	// Unknown class gives an empty result. Without subtypes, or with no subclasses, only the
    	// class's own records are scanned, and a count of 0 gives an empty result. With subtypes,
    	// every class with records and, for subclasses, a page gets its own iterator. Example: an
    	// empty parent with subclasses holding 5 and 0 records returns that single subclass
    	// iterator directly, without a composite. The second reversed loop adds children in the
    	// opposite order from their collection.
    	IndexedClass parentNode = this.getCatalog().findClassByName(className);
    	
    	if (parentNode == null) {
    		return new EmptyIterator();
    	}
    	if (!subtypes || parentNode.getSubClasses().length == 0) {
    		if (parentNode.getCount() == 0) {
    			return new EmptyIterator();
    		}
    		
    		return new RecordIterator(this, parentNode);
    	}
    	
        ArrayList list = new ArrayList();
        if (parentNode.getCount() > 0) {
        	list.add(new RecordIterator(this, parentNode));
        }
        
        IndexedClass [] ss = parentNode.getSubClasses();
        for (int k = ss.length; --k >= 0;) {
            IndexedClass node = ss[k];
            if (node.hasPage() && node.getCount() > 0) {
            	list.add(new RecordIterator(this, node));
            }
        }
        if (list.size() <= 1) {
            return list.isEmpty() ? 
            	(ResultIterator) new EmptyIterator() : (ResultIterator) list.get(0);
        }
        
        CompositeIterator iterator = new CompositeIterator();
        for (int k = list.size(); --k >= 0;) {
            iterator.addChild((ResultIterator) list.get(k));
        }
        return iterator;
    }

	public synchronized Collection findAll(
			com.fenvedex.cache.ObjectSession env, QueryImpl q, Object queryLock) {
    	// The compiler is attached to the query once and reused; only queryId changes per
    	// execution, taken from the header's counter.
    	QueryCompiler qc = q.getQueryHandler();
    	if (qc == null) {
    		q.setQueryHandler(qc = new QueryCompiler());
    	}
        qc.queryId = this.statistics.getNextId();
        return env.executeCached(q, queryLock);
	}
	
    public synchronized Collection findMatching(com.fenvedex.cache.ObjectSession env, 
    		QueryImpl q, Object queryLock, StringLog strings, 
    		JournalWriter journal, NamedEntryList names) {
    	// Pending changes are replayed before execution so the query sees them. The finally block
    	// then rolls storage back and reloads every structure whether or not execution succeeded,
    	// so nothing replayed here reaches the file.
    	try {
	    	QueryCompiler qc = q.getQueryHandler();
	    	if (qc == null) {
	    		q.setQueryHandler(qc = new QueryCompiler());
	    	}
	        qc.queryId = this.statistics.getNextId();
	        this.prepareChanges(strings, journal, names, env);
	        return env.executeCached(q, queryLock);
		} finally {
			this.releaseResources();
 			this.storage.clearCache();
		}
    }

	/**
	 * The catalog lookup by code bits is cached in the metadata's dbHelper. A null result is not
	 * cached, so it is retried on the next call. Types that are not UserClassMeta have no indexed
	 * class.
	 */
	public IndexedClass getNodeFor(ObjectType type) {
		if (type instanceof UserClassMeta) {
			UserClassMeta meta = (UserClassMeta) type;
			IndexedClass node = meta.dbHelper;
			if (node == null) {
				meta.dbHelper = node = this.catalog.findClassById(type.getCodeBits());
			}
			return node;
		}
		return null;
	}

    // --------------------------- Indexing and Transactions ---------------------------
	
	public synchronized void updateIndexEntry(StringLog strings, JournalWriter journal, NamedEntryList names, Object queryLock) {
		// Replay and flush run under the session monitor. Runtime exceptions and errors roll
		// storage back and reload all structures before being rethrown. The page cache is cleared
		// on both success and failure.
		try {
			this.prepareChanges(strings, journal, names, queryLock);
			flushCaches();
		} catch (RuntimeException e) {
			this.releaseResources();
			throw e;
		} catch (Error e) {
			this.releaseResources();
			throw e;
		} finally {
			this.storage.clearCache();
		}
	}
	
	public void flushCaches() {
		// Reservations made by updateName last only until the next flush, because the map is
		// emptied after each one. This method has no monitor of its own and is reached from
		// synchronized callers.
		this.storage.flush(this.objectStore);
		
    	// Release unique name resources
    	if (!this.reservedNames.isEmpty()) {
    		this.reservedNames.clear();
    	}
	}
    
	private void prepareChanges(StringLog strings, JournalWriter journal, NamedEntryList resources, Object lock) {
        // The order is fixed: the string log goes into the object store and catalog first, then
        // the journal into the object store, header and reference map, then named entries into the
        // unique-name tree with the journal passed along.
        strings.replay(this.objectStore, catalog);
        journal.replay(this, lock, objectStore, statistics, this.referenceMap);
		resources.replay(this, this.extentManager, journal);
	}

	public void insertRecord(Location idx, PackedBuffer buffer) {
		// Reading the tag advances the buffer, so onInsert receives it positioned just after the
		// type id.
		int typeId = (buffer.readTagged());
		IndexedClass parentNode = this.findSegmentFor(idx, typeId);
		if (parentNode != null) {
			parentNode.onInsert(idx, buffer, typeId);
		}
	}

	public void updateRecord(Location idx, PackedBuffer a, PackedBuffer b) {
		// Both tags are consumed, and the segment is chosen by the new record's type b, not the
		// old type a.
		int typeId_a = (a.readTagged());
		int typeId_b = (b.readTagged());
		IndexedClass parentNode = this.findSegmentFor(idx, typeId_b);
		if (parentNode != null) {
			parentNode.onUpdate(idx, a, typeId_a, b, typeId_b);
		}
	}
	
	public int removeRecord(Location idx, PackedBuffer record) {
    	// The type id is returned even when no indexed class handles it.
    	int typeId = (record.readTagged());
        IndexedClass parentNode = this.findSegmentFor(idx, typeId);
        if (parentNode != null) {
        	parentNode.onDelete(idx, record, typeId);
        }
        return typeId;
	}
	
	private IndexedClass findSegmentFor(Location idx, int typeId) {
		// A cache entry carries its own metadata, so the registry lookup by type id is needed only
		// for other locations.
		if (idx instanceof CacheEntry) {
			ObjectType type = ((CacheEntry)idx).getMetaData();
			return this.getNodeFor(type);
		}
		return this.findSegmentByIndex(typeId);
	}
	
	private IndexedClass findSegmentByIndex(int typeId) {
		// Ids that HandleRegistry.isDynamicId rejects get no segment, and so no index maintenance.
		if (!HandleRegistry.isDynamicId(typeId)) {
			return null;
		}
		ObjectType type = fileSet.getHandleById(typeId);
		return this.getNodeFor(type);
	}
	
	private void releaseResources() {
		// The rollback comes first, so each reload below rereads its structure from the
		// rolled-back file state.
		this.storage.rollback();
		this.catalog.reload();
		this.referenceMap.reload();
		this.extentManager.reload();
		this.objectStore.reload();
		this.fileSet.clearTransientRefs();
	}
	
    /**
     * Acquires a lock on a given object, retrying if it is not available
     * @param id Object identifier
     * @param type Lock type
     * @param owner Lock owner
     */
    public synchronized void removeLongKey(long id, int type, Object owner) {
    	// Delegates with an explicit type and owner; removeKey is the variant that uses the
    	// defaults set by removeIntKey.
    	this.acquireLock(id, type, owner);
    }
    
    public void removeIntKey(int lockType, Object lockOwner) {
    	// These defaults are used by removeKey. The method is not synchronized, and clearAll
    	// resets only the owner.
    	this.defaultLockType = lockType;
    	this.defaultLockOwner = lockOwner;
    }
	
	public synchronized void removeKey(long id) {
		// If clearAll ran last, the lock is requested with a null owner.
		this.acquireLock(id, defaultLockType, defaultLockOwner);
	}
    
	public void clearAll() {
		this.defaultLockOwner = null;
	}

    public synchronized void setKeyValue(long key, Object value) {
    	// Releases the lock that value holds on key.
    	this.locks.remove(key, value);
    }
    
    private void acquireLock(long key, int type, Object value) {
    	// The caller must hold this monitor, because wait throws IllegalMonitorStateException
    	// otherwise. The wait releases the monitor so other threads can release locks, but no
    	// method here calls notify, so each retry usually waits the full lockRetryWait. With limit
    	// 40 the loop runs 40 times, so 41 attempts in all; a limit of 0 or less fails after the
    	// first attempt. An interrupt is swallowed and the loop goes on.
    	if (!this.locks.add(key, type, value)) {
    		int limit = this.lockRetryMax;
    		while (--limit >= 0) {
    			try {
    				this.wait(this.lockRetryWait);
    			} catch (InterruptedException e) {
    				// Ignore
    			}
    			if (this.locks.add(key, type, value)) {
    				return; // OK
    			}
    		}

            StringBuffer buffer = new StringBuffer(64);
            // Types 1 and 2 get a specific wording, and any other type gets a generic one.
            switch (type) {
                case 1: buffer.append("Read lock"); break;
                case 2: buffer.append("Write lock"); break;
                default: buffer.append("Lock"); break;
            }
            buffer.append(" on object #").append(key).append(" cannot be granted");
            String msg = buffer.toString();
    		throw ErrorMgr.newUserException(msg);
    	}
    }
    
    public synchronized void addKeys(long[] keys, int n, Object value) {
    	// Releases the owner's locks on the first n ids in keys, walking from index n-1 down to 0.
    	// An n beyond the array length throws.
    	LongKeyMap map = this.locks;
    	while (--n >= 0) {
    		map.remove(keys[n], value);
    	}
    }

    // --------------------------------- Optimistic Concurrency Control
    
    public synchronized void removeValue(Object value) {
    	// Drops every lock held by this owner, whatever its id.
    	this.locks.removeValueEverywhere(value);
    }
    
    public void checkOptimisticLock(long objectId, Object value) {
		// In exclusive mode nothing is checked. Otherwise, the lock owned by value on objectId is
		// removed, and if none exists the check fails with a user exception.
		if (!exclusiveMode) {
    		if (!this.locks.removeValue(objectId, value)) {
    			String msg = "Optimistic transaction lock for object #" + 
    				objectId + " failed";
    			throw ErrorMgr.newUserException(msg);
    		}
    	}
    }

	/**
	 * Reserves a unique name for the given owner.
	 * @param name Unique name
	 * @param notnull Whether the name is expected to exist already
	 * @param value Owner of the reservation
	 * @return true iff the name's existence matches notnull and no other owner reserved it
	 */
	public synchronized boolean updateName(String name, boolean notnull, Object value) {
		StringValue equalityKey = (StringValue) this.extentManager.newKey();
		equalityKey.setValue(name);
		Object found = this.extentManager.find(equalityKey, true);
		// Example: with notnull true and the name found in the tree the check passes; with notnull
		// false and the name found it fails.
		boolean appropriate = notnull == (found != null);
		if (!appropriate) {
			return false;
		}
		
    	// Check inner transaction lock
		Object x = this.reservedNames.get(name);
		// Owners are compared by identity, so the same owner may reserve a name again, while any
		// other owner is refused until the reservation is removed or the next flush clears the
		// map.
		if (x != null && x != value) {
			return false;
		}
		
		// Reserve
		this.reservedNames.put(name, value);
		return true;
	}

	public synchronized void removeName(String name, Object value) {
		// Removes the reservation whatever its owner; the value argument is not consulted.
		this.reservedNames.remove(name);
	}
	
	public synchronized ToolThread startTool(String name, String[] args) {
		// The task is created before the thread is named and run, so a refusal from createToolTask
		// throws without running anything. The thread name is "ODB-" followed by the tool name.
		TaskThread t = new TaskThread();
		t.setName("ODB-" + name);
		Task task = this.createToolTask(name, args);
		t.runTask(task);
		return t;
	}
	
	/**
	 * Returns true while the garbage collector, extent builder or index builder runs.
	 */
	public synchronized boolean isBusy() {
		// The exporter is not in this list, since createToolTask keeps no field for it.
		Task[] tools = { this.garbageCollector, this.extentBuilder, this.indexBuilder };
		for (int i = tools.length; i-- > 0;) {
			if (tools[i] != null && tools[i].getTool() != null && tools[i].getTool().isRunning())
				return true;
		}
		return false;
	}

	public Task createToolTask(String name, String[] args) {
		// Garbage collector, extent builder and index builder each allow one running instance; a
		// finished one is simply replaced. The exporter may run any number of times. args[0] is
		// the class name and, for the index builder, args[1] the field, and args itself must not
		// be null. Any other name throws an internal exception.
		if ("GarbageCollector".equals(name)) {
			if (this.garbageCollector != null && 
					this.garbageCollector.getTool() != null &&
					this.garbageCollector.getTool().isRunning()) {
				throw ErrorMgr.newUserException("Garbage Collector is already running");
			}
			this.garbageCollector = new GarbageCollector(this);
			return this.garbageCollector;
		}
		if ("ExtentBuilder".equals(name)) {
			if (this.extentBuilder != null && 
					this.extentBuilder.getTool() != null &&
					this.extentBuilder.getTool().isRunning()) {
				throw ErrorMgr.newUserException("Extent Builder is already running");
			}
			String className = args.length > 0 ? args[0] : null;
			this.extentBuilder = new ExtentBuilder(this, className);
			return this.extentBuilder;
		}
		if ("Exporter".equals(name)) {
			String className = args.length > 0 ? args[0] : null;
			return new ExportTask(this, className);
		}
		if ("IndexBuilder".equals(name)) {
			String classname = args.length > 0 ? args[0] : null;
			String field = args.length > 1 ? args[1] : null;
			if (this.indexBuilder != null && 
					this.indexBuilder.getTool() != null &&
					this.indexBuilder.getTool().isRunning()) {
				throw ErrorMgr.newUserException("Index Builder is already running");
			}
			return this.indexBuilder = new RebuildTask(this, classname, field);
		}
		throw ErrorMgr.newInternalException();
	}
	
	public void markReachable(GarbageCollector gc) throws IOException, InterruptedException {
		// Candidate ids from the reference map go into the unreachable source, roots from the
		// catalog and the name tree into the reachable source, and references are then collected
		// from every block page. Only the final stop takes the monitor here, because
		// markReferences takes it for its own scan.
		MergeSource idSink = gc.getUnreachable();
		MergeSource rootSink = gc.getReachable();
		FetchContext fetcher = gc.getVisited();
		
		this.referenceMap.scanObjects(idSink, this, gc);
		this.catalog.findRoots(rootSink, this, gc);
		this.extentManager.findRoots(rootSink, this, gc);

		gc.logProgress("Total number of roots: " + rootSink.size());
		
		this.markReferences(fetcher, gc);
		
		synchronized(this) {
			gc.stop();
		}
	}
	
	private void markReferences(FetchContext fetcher, Task progress) throws IOException, InterruptedException {
		// Scan all pages and collect the references they hold
		HandleRegistry registry = this.fileSet;
		// Pages are visited in the cursor's order, and only types 8 and 9 are treated as PageBlock
		// and asked to write their references into the fetcher.
		RecordCursor scanner = new RecordCursor(this.storage);
		Page page;
		int count = 0;

		progress.logMessage("Starting looking for references");
		
		synchronized(this) {
			while ((page = scanner.next()) != null) {
				switch (page.getPageType()) {
					case 8:
					case 9:
						((PageBlock) page).writeObjects(registry, fetcher);
						break;
				}
				count++;
				// Every 50 pages the scan logs progress, waits 1 ms to release the monitor so
				// other synchronized calls can run, and checks for cancellation. Example: 120
				// pages report at 50 and 100.
				if ((count % 50) == 0) {
					progress.logProgress("Looking for references: " + fetcher.size() + " found");
					this.wait(1);
					progress.checkCancelled();
				}
			}
		}
		progress.logProgress("Total number of references: " + fetcher.size());
	}
	
	public void updateRoots(int n, Location[] roots) {
		MergeSource unreachable, reachable;
		try {
			// Nothing is recorded unless a collector exists and is running. Each root id is added
			// to both the reachable and the unreachable source, and a data store failure marks the
			// collector as failed.
			if (this.garbageCollector == null || 
					(!this.garbageCollector.isRunning())) {
				return;
			}
			
			reachable = this.garbageCollector.getReachable();
			unreachable = this.garbageCollector.getUnreachable();
			
			while (--n >= 0) {
				long rootId = roots[n].getPosition();
				reachable.add(rootId);
				unreachable.add(rootId);
			}
		} catch(JDODataStoreException e) {
			this.garbageCollector.fail(e);
		}
	}
	
	public void writeReachableRecord(PackedBuffer record) {
		try {
			if (this.garbageCollector == null || 
					(!this.garbageCollector.isRunning())) {
				return;
			}
			// The record is rewound and read as a packed object id followed by a tagged type id.
			// That type then reads the rest of the record into the collector's visited set, and an
			// IOException fails the collector.
			record.position = 0;
			long objectId = record.readPackedLong();
			int typeId = record.readTagged();
			ObjectType type = this.fileSet.getHandleById(typeId);
			FetchContext fc = this.garbageCollector.getVisited();
			type.readRecord(objectId, record, true, fc);
		} catch(IOException e) {
			this.garbageCollector.fail(e);
		}
	}
	
	public synchronized void deleteUnreachable(
			GarbageCollector gc, MergeSource unreachable, 
			MergeSource reachable) throws IOException, InterruptedException {
		HandleRegistry fileSet = this.fileSet;
		BlockManager objectStore = this.objectStore;
		PageFile storage = this.storage;
		BlockObjectIndex referenceMap = this.referenceMap;
		
    	HashMap cc = new HashMap(101, 0.5f);
        int nn = 0;
        
        gc.logMessage("Starting deleting unreachable objects");
        
        MergeCombiner merger = 
        	new MergeCombiner(unreachable, reachable, 3);
      // The loop runs until the combiner returns a negative value. A positive type id from
      // deleteObject counts one deletion for that class name, and a runtime exception skips the
      // current candidate without stopping the pass.
      outer: while (merger.next() >= 0) {
        	try {
	            int typeId = objectStore.deleteObject(merger, referenceMap);
	            if (typeId > 0) {
	                String className = fileSet.getHandleById(typeId).getTypeName();
	                IntValue count = (IntValue) cc.get(className);
	                if (count == null) {
	                    cc.put(className, count = new IntValue());
	                }
	                count.increment();
	                nn++;
	            }
	            // After every 1000 deletions the pass flushes, checks for cancellation, logs
	            // progress and waits 1 ms so the monitor is briefly released.
	            if (nn % 1000 == 0) {
	            	this.flushCaches();
	            	gc.checkCancelled();
	            	gc.logProgress(nn + " objects have been deleted.");
	            	this.wait(1);
	            }
	        } catch(RuntimeException e) {
	            continue outer;
	        }
        }
        // After the loop the deletion total goes to reserveIds, the header is marked modified, and
        // a final flush writes the rest.
        statistics.reserveIds(nn);
        this.storage.getHeader().touchModified();
        this.flushCaches();
        
        gc.logProgress(nn + " objects have been deleted.");

        StringBuffer buf = new StringBuffer();
        // The TreeMap sorts the per-class counts by class name, and each is logged as two spaces,
        // the count, " => " and the name, for example "  12 => Person".
        TreeMap sorted = new TreeMap(cc);
        Iterator iter = sorted.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            buf.setLength(0);
            buf.append("  ").append(((IntValue) entry.getValue()).asInt());
            buf.append(" => ").append(entry.getKey());
            gc.logMessage(buf.toString());
        }
	}

    // -------------------------------- Index Builder --------------------------------------
    
    public synchronized int getIndexCount(String name, String fieldName) {
        // The catalog both updates the field references and supplies the returned count, and the
        // flush then writes the change out.
        int count = this.catalog.updateFieldRefs(name, fieldName);
        this.flushCaches();
    	return count;
    }
    
    public void deleteRecordAt(PackedBuffer record) {
    	// Reads a packed object id followed by a tagged type id, and passes the record, positioned
    	// after both, to onIndexUpdate of the matching class. Ids rejected by isDynamicId are
    	// ignored.
    	long id = record.readPackedLong();
    	int typeId = record.readTagged();
        IndexedClass parentNode = this.findSegmentByIndex(typeId);
        if (parentNode != null) {
        	parentNode.onIndexUpdate(id, record, typeId);
        }
    }

    // -------------------------------- Index Updates --------------------------------------
    
    public synchronized void renameIndex(String oldPrefix, String newPrefix) {
		// Hands both prefixes to the catalog's setFieldValues and then flushes.
		this.catalog.setFieldValues(oldPrefix, newPrefix);
        this.flushCaches();
    }
    
    public PMImpl getPersistenceManager() {
    	return persistenceManager;
    }
   
    // ---------------------- Scanner Methods  -----------------------
    
	public synchronized String[] getKeyNames() {
		return catalog.getActiveNames();
	}

	public synchronized String[] getIndexNames() {
		return extentManager.getNames();
	}

    public synchronized CounterState getStatistics() {
    	// Returns a new CounterState on each call, filled from the page file under the monitor.
    	CounterState data = new CounterState();
    	this.storage.fillStats(data);
		return data;
    }
    
    public synchronized String getName() {
    	return this.databaseName;
    }
    
    public synchronized void backup(String backupFile) throws IOException {
    	// Delegates entirely to the page file's changeFile with the given path, under the session
    	// monitor.
    	storage.changeFile(backupFile);
    }
	
    /**
     * Both callbacks have an empty body.
     */
    public void onStart() {
    }
    
    public void onEvict(long key) {
    }
    
}
