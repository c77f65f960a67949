package com.fenvedex.storage;

import com.fenvedex.config.FileLease;
import com.fenvedex.index.ClassIndex;
import com.fenvedex.index.CounterState;
import com.fenvedex.index.page.BlockLargeObject;
import com.fenvedex.index.page.BlockManager;
import com.fenvedex.index.page.BlockObjectIndex;
import com.fenvedex.index.page.BlockSinglePage;
import com.fenvedex.index.page.IdIndexPage;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.field.value.Value;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.scan.BTreeIndex;
import com.fenvedex.scan.TreeNode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

// represents a file with pages
public class PageFile implements PageType {

    /**
     * New files use 1024-byte pages. An existing file's page size comes from the file and must lie
     * between MIN_PAGE_SIZE and MAX_PAGE_SIZE.
     */
    private static final int INITIAL_PAGE_SIZE = 1024;
    private static final int EXTEND_PAGE_COUNT = 10;
    private static final int MIN_PAGE_SIZE = 512;
    private static final int MAX_PAGE_SIZE = 65536;
    
    private static int pageCacheSize = 5 * 1024;
    public static final int MAX_CACHE_BYTES = 10 * 1024;

    // file data
    private File databaseFile;
    private RandomAccessFile databaseStream;
    private File recoveryFile;
    private RandomAccessFile recoveryStream;
    /**
     * Recovery file layout: a 4-byte record count, then records of a 4-byte page number plus one
     * full page. With 1024-byte pages, record i starts at 4 + i * 1028.
     */
    private int recoveryPageCount;
    private int maxRecoveryPages;
    private FileHeader header;
    private int pageSize;
    private SoftCache pageCache = new SoftCache();
    /**
     * Read from the com.fenvedex.sync system property; when false, writes are not forced to disk.
     */
    private boolean syncWrites = Boolean.getBoolean("com.fenvedex.sync");
    private FileLease fileLock;

    // dirty fields
    private Page[] dirtyPages = new Page[100];
    private int dirtyCount;

    // temporary page byte array
    public byte[] pageBuffer;

    // Statistics buffer
    public PackedBuffer stats = new PackedBuffer();

    // open and existing database, creating if necessary
    public PageFile(String file, boolean create) {
        setFile(file);
        if (databaseFile.exists()) {
            openExistingFile();
        }
        else if (create) {
            createNewFile();
        }
        else {
        	throw ErrorMgr.newDataStoreException("Database is not found");
        }
    }

    private void setFile(String file) {
        databaseFile = new File(file); 
        initRecoveryFile();
    }

    private void initRecoveryFile() {
        String path = System.getProperty("com.fenvedex.recovery.path");
        if (path == null) {
        	path = databaseFile.getParent();
        }
        // The recovery path defaults to the database file's own folder.
        recoveryFile = new File(path,  "." + '$' + databaseFile.getName() + '$');
        maxRecoveryPages = Integer.getInteger("com.fenvedex.recovery.size.max", 500).intValue();
        IOException e;
        // The first attempt assumes the folder exists. On failure the folders are created and the
        // open is retried once, and the first failure is the one reported.
        try {
			recoveryStream = new RandomAccessFile(recoveryFile, "rw");
			return;
		} catch (IOException e1) {
			e = e1;
		}
        try {
            recoveryFile.getParentFile().mkdirs();
			recoveryStream = new RandomAccessFile(recoveryFile, "rw");
			return;
		} catch (IOException e1) {
	        throw ErrorMgr.newDataStoreException("Failed to create database recovery file", e);
		}
    }

    private void allocPageBuffer() {
    	// Allocate the temporary page buffer
        pageBuffer = new byte[pageSize];
    }

    // open existing ODB file
    private void openExistingFile() {
        try {
        	File temp = new File(databaseFile.getAbsolutePath() + "$tmp");
        	if (!(databaseFile.renameTo(temp) && temp.renameTo(databaseFile))
        		&& temp.mkdirs() && temp.delete()) {
        		throw ErrorMgr.newDataStoreException("Database is locked by another user");
        	}
        	
            databaseStream = new RandomAccessFile(databaseFile, "rw");
            FileHeader.verifyFormat(databaseStream);
            pageSize = databaseStream.readInt();
            // pageBuffer must exist before recover(), which replays into it. Recovery must precede
            // reading page 0 so the header reflects restored pages.
            if (pageSize < MIN_PAGE_SIZE || pageSize > MAX_PAGE_SIZE) {
            	throw ErrorMgr.newDataStoreException("Bad format for ODB file"); 
            }
            allocPageBuffer();
            // Recover if necessary
            recover();
            header = (FileHeader) readPage(0);
        }
        catch(IOException e) {
            throw ErrorMgr.newDataStoreException("Failed to open database file", e);
        }
    }

    // create and initialize new database file
    private void createNewFile() {
        try {
            pageSize = INITIAL_PAGE_SIZE;
            allocPageBuffer();
            header = new FileHeader();
            header.init(this, 0, PAGE_TYPE_HEADER, new byte[pageSize]);
            header.format();

            // Make sure that ODB file path exist
            File folder = databaseFile.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }

            // Create ODB file and extend it to reserved space
            databaseStream = new RandomAccessFile(databaseFile, "rw");
            extendFile(EXTEND_PAGE_COUNT);

            // Create class index page
            Page classIndex = getPage(PAGE_TYPE_DATA);
            // Pages 1 to 4 must come out in this fixed order. Pages 0 to 4 are never cached, and
            // any other allocation order is an internal error.
            if (classIndex.getPageNumber() != 1) {
                throw ErrorMgr.newInternalException();
            }
            
            // Create block manager page
            BlockManager classMgr = (BlockManager) getPage(PAGE_TYPE_CLASS);
            if (classMgr.getPageNumber() != 2) {
                throw ErrorMgr.newInternalException();
            }
        
            // Create root tree index page
            BTreeIndex freeIndex = (BTreeIndex) getPage(PAGE_TYPE_BLOB);
            freeIndex.visitPair(Value.createByType(10), Value.createByType(15));
            if (freeIndex.getPageNumber() != 3) {
                throw ErrorMgr.newInternalException();
            }
            
            // Create the first index page
            BlockObjectIndex index = (BlockObjectIndex) getPage(PAGE_TYPE_INDEX);
            if (index.getPageNumber() != 4) {
                throw ErrorMgr.newInternalException();
            }
            
            // Create an empty index for the first page
            index.createEmpty();
        
            // Flush changes and store initial header
            flush(classMgr);
        }
        catch(IOException e) {
            throw ErrorMgr.newDataStoreException("Failed to create database file", e);
        }
    }

    // adds new database page of given type
    public Page getPage(int pageType) {
        Page page = createPage(pageType);
        int number = header.allocateSlot();
        // A slot past the current end grows the file by ten pages.
        if (number >= header.getPageCount()) {
            extendFile(EXTEND_PAGE_COUNT);
        }
        page.init(this, number, pageType, new byte[pageSize]);
        page.format();
        // Pages 0 to 4 and link pages stay out of the cache; link pages are reached only through
        // the BlockPage that owns them.
        if (number > 4 && pageType != PAGE_TYPE_SET) { // Link pages are not cached
            pageCache.put(page);
        }
        return page;
    }

    // extend the data stream
    protected void extendFile(int extendPages) {
        if (fileLock != null) {
        	// The locked length covers the new pages, e.g. 10 * 1024 = 10240 bytes.
        	fileLock.add(0L, 0L, extendPages * pageSize);
            appendPages(extendPages);
            fileLock.checkpoint();
        }
        else {
            appendPages(extendPages);
        }
    }

    // append pages to file
    protected void appendPages(int extendPages) {
        header.addPages(extendPages);
        try {
            RandomAccessFile dbStream = databaseStream;
            dbStream.seek(dbStream.length());
            // Buffer is clear
            byte[] bytes = pageBuffer;
            // pageBuffer is shared with recover(), so it is zeroed before serving as fill for the
            // new pages.
            Arrays.fill(bytes, (byte) 0);
            while (extendPages-- > 0) {
                dbStream.write(bytes);
            }
        }
        catch (IOException e) {
            throw ErrorMgr.newFatalDataStoreException("Failed to extend the database (disk is full)", e);
        }
    }

    // free given database page
    public void releasePage(Page page) {
        final int pageNumber = page.pageNumber;
        header.releaseSlot(pageNumber);
        // Lets a BlockPage release its child pages along with it.
        page.prepareForWrite();
        if (pageNumber > 4 && page.getPageType() != PAGE_TYPE_SET) { // Link pages are not cached
            pageCache.remove(pageNumber);
            // XOR with -1 equals ~n and makes the number negative, so flush and writeRecoveryPages
            // skip the page if it is still in the dirty list.
            page.pageNumber ^= -1;
        }
    }

    
    // return cached page by loading from file if necessary
    public Page getCachedPage(int pageNumber) {
        Page page = pageCache.get(pageNumber);
        if (page != null) {
            // A cache hit still rebuilds derived state, such as a BlockPage's child list.
            page.prepareForRead();
        }
        else {
            page = readPage(pageNumber);
            pageCache.put(page);
        }
        return page;
    }
    
    // load new page from file
    public Page readPage(int pageNumber) {
        byte[] array = readPageBytes(pageNumber);

        int pageType = array[0];
        Page page = createPage(pageType);
        page.init(this, pageNumber, pageType, array);
        page.loadUsedBytes();
        return page;
    }

    // read bytes of the given page
    byte[] readPageBytes(int pageNumber) {
        byte[] bytes = new byte[pageSize];
        try {
            RandomAccessFile stream = databaseStream;
            // Long arithmetic avoids int overflow: page 40000 at 65536 bytes is offset
            // 2,621,440,000, beyond Integer.MAX_VALUE.
            stream.seek((long) pageNumber * (long) pageSize);
            stream.readFully(bytes);
        }
        catch (IOException e) {
            throw ErrorMgr.newFatalDataStoreException("Error reading database page #" + pageNumber);
        }
        return bytes;
    }

    // remember modified pages when necessary
    void addDirtyPage(Page page) {
        Page[] dPages = dirtyPages;
        // Capacity doubles when full: 100, 200, 400 and so on.
        if (dirtyCount >= dPages.length) {
            Page[] newPages = new Page[dPages.length << 1];
            System.arraycopy(dirtyPages, 0, newPages, 0, dirtyCount);
            dirtyPages = newPages;
            dPages = newPages;
        }
        dPages[dirtyCount++] = page;
    }

    // save all modified pages to disk
    public void flush(BlockManager blockMgr) {
        if (dirtyCount == 0) {
            return;
        }
        // Make sure header page will also be committed
        header.touchCreated();
        // Update block levels
        if (blockMgr != null && blockMgr.dirty) {
            // Rebalancing may dirty more pages, so it runs before the dirty list is sorted and
            // written.
            blockMgr.rebalanceBlocks();
        }
        // Sort dirtyPages by pageNumber
        Arrays.sort(dirtyPages, 0, dirtyCount);
        // Find index of first non negative page number (negative for rolled back dirty pages)
        int startIndex;
        for (startIndex = 0; startIndex < dirtyCount && dirtyPages[startIndex].pageNumber < 0; startIndex++);
        // Write page headers
        for (int i = startIndex; i < dirtyCount; i++) {
            dirtyPages[i].writeHeader();
        }
        // Pages go to the recovery file first and to the database file second. A crash while
        // writing the database file therefore leaves complete copies that recover() replays at the
        // next open.
        Page[] dPages = dirtyPages;
        // Write to recovery file
        writeRecoveryPages(startIndex);
        int d = dirtyCount;
        Throwable ex = null;
        try {
            // Write to database file
            for (int i = startIndex; i < d; i++) {
                Page page = dPages[i];
                if (page.pageNumber >= 0) {
                    writePageBytes(page.pageNumber, page.bytes);
                    page.dirty = false;
                }
            }
            Arrays.fill(dPages, 0, dirtyCount, null);
            dirtyCount = 0;
            return;
        }
        catch (Throwable t) {
            // On failure the dirty flags are cleared and the recovery file is replayed. This
            // rewrites every page recorded since the file was last cleared, including this flush,
            // before the failure is reported as fatal.
            for (int i = startIndex; i < d; i++) {
                dPages[i].dirty = false;
            }
            allocPageBuffer();
            recover();
            ex = t;
        }
        throw ErrorMgr.newFatalDataStoreException("Failed to write to the database", ex instanceof Exception ? (Exception) ex : null);
    }

    // write bytes to the given page
    private void writePageBytes(int pageNumber, byte[] bytes) throws IOException {
        RandomAccessFile stream = databaseStream;
        stream.seek((long) pageNumber * (long) pageSize);
        stream.write(bytes);
    }

    // forget modified (dirty) pages, used only for rollback
    public void rollback() {
        // Remove all dirty pages from cache
        SoftCache cache = pageCache;
        Page[] dPages = dirtyPages;
        int d = dirtyCount;
        while (d-- > 0) {
            Page page = dPages[d];
            int num = page.pageNumber;
            // Dirty pages above 4 leave the cache and take the negative complement of their
            // number; pages 0 to 4 keep theirs.
            if (num > 4) {
                cache.remove(num); 
                page.pageNumber = ~num;
            }
            page.dirty = false;
        }
        Arrays.fill(dPages, 0, dirtyCount, null);
        dirtyCount = 0;

        // Restore header from last flush() call
        header.reload();
    }

    private Page createPage(int pageType) {
        switch(pageType) {
            case PAGE_TYPE_HEADER: {
                return new FileHeader();
            }
            case PAGE_TYPE_DATA: {
                return new ClassIndex();
            }
            case PAGE_TYPE_INDEX: {
                return new BlockObjectIndex();
            }
            case PAGE_TYPE_LIST: {
                return new IdIndexPage();
            }
            case PAGE_TYPE_BLOB: {
                return new BTreeIndex();
            }
            case PAGE_TYPE_ROOT: {
                return new TreeNode();
            }
            case PAGE_TYPE_CLASS: {
                return new BlockManager();
            }
            case PAGE_TYPE_FREE:  {
                return new BlockSinglePage();
            }
            case PAGE_TYPE_MAP: {
                return new BlockLargeObject();
            }
            case PAGE_TYPE_SET:  {
                return new LinkRecord();
            }
        }
        throw ErrorMgr.newInternalException();
    }

    // Scan the database and find page of one of the given types
    Page findPageOfTypes(int pageNumber, boolean[] allowed) {
        // Scans upward from pageNumber over allocated slots. allowed is indexed by page type, so
        // its length must exceed the largest stored type. A page read from disk here is not
        // cached, and null means no match.
        final FileHeader hdr = header;
        for (; pageNumber < hdr.getPageCount(); pageNumber++) {
            if (hdr.isAllocated(pageNumber)) {
            	Page page = pageCache.get(pageNumber);
            	if (page != null && allowed[page.getPageType()]) {
            		page.prepareForRead();
            		return page;
            	}
                byte[] array = readPageBytes(pageNumber);
                int pageType = array[0];
                if (allowed[pageType]) {
                    page = createPage(pageType);
                    page.init(this, pageNumber, pageType, array);
                    page.loadUsedBytes();
                    return page;
                }
            }
        }
        return null;
    }

    // Write pages to recovery file (all of the dirty pages or only thoses after
    // startIndex
    private void writeRecoveryPages(int startIndex) {
        Page[] dPages = dirtyPages;
        int d = dirtyCount;
        // Example with the default maximum of 500: 498 stored records plus 5 new pages exceeds it.
        // The database file is then synced when syncWrites is set, and writing restarts at the
        // first record.
        int recoveryCount = recoveryPageCount;
        try {
        	// Make sure recovery file size does not exceed maximum
            if (recoveryCount + d - startIndex > maxRecoveryPages) {
                if (syncWrites) {
                	databaseStream.getFD().sync();
                }
                recoveryCount = recoveryPageCount = 0;
            }
            RandomAccessFile recoveryStream = this.recoveryStream;
            // Write recovery pages at end of recovery file
            recoveryStream.seek(4 + recoveryCount * (4 + pageSize));
            for (int i = startIndex; i < d; i++) {
                Page page = dPages[i];
                if (page.pageNumber >= 0) { // Skip rollbacked pages
                    recoveryStream.writeInt(page.pageNumber);
                    recoveryStream.write(page.bytes);
                    recoveryCount++;
                }
            }
            // Store recovery record count before the pages
            recoveryStream.seek(0);
            // The count is written after the records, so records from an interrupted write are
            // never counted on replay.
            recoveryPageCount = recoveryCount;
            recoveryStream.writeInt(recoveryCount);
            if (syncWrites) {
            	recoveryStream.getFD().sync();
            }
        }
        catch (Exception e) {
            throw ErrorMgr.newDataStoreException("Failed to create recovery file", e);
        }
    }

    // Recover the database from last recovery file
    private void recover() {
        try {
            RandomAccessFile recoveryStream = this.recoveryStream;
            if (recoveryStream.length() < 4) {
                return;
            }
            // Get number of recovery pages
            recoveryStream.seek(0);
            int recoveryCount;
            if ((recoveryCount = recoveryStream.readInt()) == 0) {
                return;
            }
            // Read each page and write it to database file
            byte[] bytes = pageBuffer;
            // Records are replayed in write order, so for a page recorded twice the later copy
            // wins.
            while (recoveryCount-- > 0) {
                int pageNumber = recoveryStream.readInt();
                recoveryStream.readFully(bytes);
                writePageBytes(pageNumber, bytes);
            }
            // Flush changes in database file
            if (syncWrites) {
                databaseStream.getFD().sync();
            }
            // Update recovery record count - clear recovery file
            recoveryStream.seek(0);
            // The count is cleared only after every page is written back, so a crash during replay
            // repeats the whole replay at the next open.
            recoveryStream.writeInt(0);
            recoveryPageCount = 0;
        }
        catch(Exception e) {
            throw ErrorMgr.newDataStoreException("Failed to recover database", e);
        }
    }

    // getter and setter methods

    public FileHeader getHeader() {
        return header;
    }

    public int getPageSize() {
        return pageSize;
    }

    // utilization (average used bytes percentage in data pages)
    public float getUtilization() {
        return header.readVersion();
    }

    // page count and used count
    public int getPageCount() {
        return header.getPageCount();
    }

    public void close() {
        try { if (syncWrites) {
        	  databaseStream.getFD().sync();
          }
        }
        catch (Exception e) { }
        try {
        	databaseStream.close();
        }
        catch (Exception e) { }
        // The recovery file is closed and deleted only after the database file is closed; errors
        // in either step are ignored.
        try {
        	recoveryStream.close();
        	recoveryFile.delete();
        }
        catch(Exception e) { }
    }

    // Clear page cache
	public void clearCache() {
		pageCache.purgeStale();
	}

	// Update time info to refer to the store
	public void fillStats(CounterState timeInfo) {
		// Falls back to the length on disk when the open stream cannot report it.
		try { timeInfo.rootId = databaseStream.length(); } catch (IOException ex) { timeInfo.rootId = databaseFile.length(); }
		timeInfo.internalId = header.getCreatedTime();
		timeInfo.dataId = header.getModifiedTime();
		timeInfo.amount = header.getAccessedTime();
		header.fillIdUsage(timeInfo);
	}

	public void changeFile(String dbName) throws IOException {
		try {
			close();
			setFile(dbName);
			databaseStream = new RandomAccessFile(databaseFile.getAbsoluteFile(), "rw");
		}
		catch (IOException ex) {
			throw ErrorMgr.newInternalException();
		}
	}

	public void setFileLock(FileLease fileLock) {
		this.fileLock = fileLock;
	}
}
