/*
 * Each test opens a new database file through Utilities and stores EngNote objects with the store
 * helper, which commits them in one transaction and returns their numeric ids. The tests check id
 * order and the store's counters, that a second manager shares the store still open for the path,
 * that the recovery file is replayed into a damaged copy before opening fails, what reopening a
 * closed path reports, copying a file onto itself and a bad page size in the header. Copies of a
 * live database are taken inside a block synchronized on the store, and the store's manager is
 * closed only afterwards.
 */
package com.fenvedex.index;

import static org.junit.Assert.*;

import com.fenvedex.Utilities;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.storage.PageFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;

import org.junit.Test;

import testpc.EngNote;

/**
 * The storage engine as StoreFactory opens it, on new database files.
 */
public class StoreTest {

    /**
     * Returns a path in a new folder, so each test starts with no database there.
     */
    private static String newDatabase() throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        return new File(dir, "test.odb").getCanonicalPath();
    }

    /**
     * Each note's rank is its index in names; the ids are read after commit.
     */
    private static long[] store(PersistenceManager pm, String... names) {
        long[] ids = new long[names.length];
        pm.currentTransaction().begin();
        EngNote[] notes = new EngNote[names.length];
        for (int i = 0; i < names.length; i++) {
            pm.makePersistent(notes[i] = new EngNote(names[i], i));
        }
        pm.currentTransaction().commit();
        for (int i = 0; i < names.length; i++) {
            ids[i] = ((OID) pm.getObjectId(notes[i])).id;
        }
        return ids;
    }

    /**
     * The engine session behind the manager, as ObjectSession.
     */
    private static ObjectSession storeOf(PersistenceManager pm) {
        return (ObjectSession) ((PMImpl) pm).getObjectManager().getStore();
    }

    @Test
    public void objectsAreCommittedFlushedAndReadBackWhileOpen() throws Exception {
        String path = newDatabase();
        PersistenceManager pm = Utilities.getPersistenceManager(path);
        CounterState before = storeOf(pm).getStatistics();
        long[] first = store(pm, "a", "b", "c");
        long[] second = store(pm, "d");
        CounterState state = storeOf(pm).getStatistics();
        pm.close();

        // ids are given in order and never twice
        assertTrue(first[0] > 0 && first[0] < first[1] && first[1] < first[2] && first[2] < second[0]);
        // the flush sets the last-modified time and leaves the last garbage collection's
        assertTrue(state.internalId >= before.internalId);
        assertEquals(before.dataId, state.dataId);

        // a second manager shares the open store and reads from it
        PersistenceManager pm2 = Utilities.getPersistenceManager(path);
        // While the store is open the factory returns the same store for the path.
        assertSame(storeOf(pm2), StoreFactory.getInstance().findStore(path));
        // "#" plus the numeric id looks the object up by id.
        assertEquals("c", ((EngNote) pm2.getObjectById("#" + first[2])).getName());
        TreeSet names = new TreeSet();
        for (Iterator i = pm2.getExtent(EngNote.class, false).iterator(); i.hasNext();) {
            names.add(((EngNote) i.next()).getName());
        }
        assertEquals("[a, b, c, d]", names.toString());
        pm2.close();
    }

    @Test
    public void recoveryFileIsReplayedBeforeTheExpiryCheck() throws Exception {
        String path = newDatabase();
        PersistenceManager pm = Utilities.getPersistenceManager(path);
        store(pm, "a", "b");
        File copy = new File(Files.createTempDirectory("copy").toFile(), "test.odb");
        // The recovery file sits next to the database as .$test.odb$, and the copy gets the same
        // name in its own folder so opening the copy finds it.
        File recovery = new File(new File(path).getParent(), ".$test.odb$");
        synchronized (storeOf(pm)) {
            Files.copy(new File(path).toPath(), copy.toPath());
            Files.copy(recovery.toPath(), new File(copy.getParent(), ".$test.odb$").toPath());
        }
        pm.close();
        byte[] expected = Files.readAllBytes(copy.toPath());

        // an interrupted write: every page after the header is lost
        RandomAccessFile file = new RandomAccessFile(copy, "rw");
        // Bytes 0 to 1023 are kept; from offset 1024 to the end the file is overwritten with
        // zeros.
        file.seek(1024);
        file.write(new byte[expected.length - 1024]);
        file.close();

        try {
            // Opening is expected to fail with this message, and the file must then equal its
            // bytes before the damage, which shows the recovery file was replayed first.
            new PageFile(copy.getPath(), false);
            fail();
        } catch (JDOException e) {
            assertEquals("Evaluation Period Expired", e.getMessage());
        }
        assertTrue(Arrays.equals(expected, Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void reopeningAClosedStoreEndsInExpiry() throws Exception {
        String path = newDatabase();
        PersistenceManager pm = Utilities.getPersistenceManager(path);
        store(pm, "a");
        pm.close();
        // Waits up to 100 times 50 ms, about 5 seconds, for the factory to drop the closed store.
        for (int i = 0; i < 100 && StoreFactory.getInstance().findStore(path) != null; i++) {
            Thread.sleep(50);
        }
        try {
            Utilities.getPersistenceManager(path);
            fail();
        } catch (JDOException e) {
            assertEquals("Evaluation Period Expired", e.getMessage());
        }
    }

    @Test
    public void copyingAFileOntoItselfKeepsIt() throws Exception {
        File file = new File(newDatabase());
        Files.write(file.toPath(), "data".getBytes());
        // Source and target are the same path; the content must still be "data".
        com.fenvedex.io.SupportUtils.copyFile(file.getPath(), file.getPath());
        assertEquals("data", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aBadPageSizeIsReportedAsABadFormat() throws Exception {
        String path = newDatabase();
        PersistenceManager pm = Utilities.getPersistenceManager(path);
        store(pm, "a");
        File copy = new File(Files.createTempDirectory("copy").toFile(), "test.odb");
        synchronized (storeOf(pm)) {
            Files.copy(new File(path).toPath(), copy.toPath());
        }
        pm.close();
        // the page size follows the 16-byte format tag at offset 28
        RandomAccessFile file = new RandomAccessFile(copy, "rw");
        // Offset 44 is 28 plus 16; writeInt writes -1 as four big-endian bytes.
        file.seek(28 + 16);
        file.writeInt(-1);
        file.close();

        try {
            new PageFile(copy.getPath(), false);
            fail();
        } catch (JDOException e) {
            // Opening reports the bad page size as a format error.
            assertEquals("Bad format for ODB file", e.getMessage());
        }
    }
}
