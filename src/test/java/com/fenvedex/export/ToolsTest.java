/*
 * Each test gets a new database in a temporary folder, opened through Utilities, with three
 * committed EngNote objects: alpha and gamma of rank 7, beta of rank 8; the manager is closed
 * after each test. The export, garbage collector, extent builder and index builder are started
 * through Utilities as tool threads and awaited by finish, and the tests then check the written
 * file, the tool log or the database through the extent and a rank query. The last two tests check
 * that a tool asked to stop ends without doing its work and that an exception thrown by a task
 * reaches the thread's error and status.
 */
package com.fenvedex.export;

import static org.junit.Assert.*;

import com.fenvedex.Utilities;
import com.fenvedex.jdo.OID;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jdo.ToolThread;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testpc.EngLink;
import testpc.EngNote;

/**
 * The tools started through Utilities on a new database, and the tool thread rules.
 */
public class ToolsTest {

    private File dir;
    private PersistenceManager pm;

    @Before
    public void open() throws Exception {
        dir = Files.createTempDirectory("tools").toFile();
        pm = Utilities.getPersistenceManager(new File(dir, "test.odb").getCanonicalPath());
        pm.currentTransaction().begin();
        pm.makePersistent(new EngNote("alpha", 7));
        pm.makePersistent(new EngNote("beta", 8));
        pm.makePersistent(new EngNote("gamma", 7));
        pm.currentTransaction().commit();
    }

    @After
    public void close() {
        pm.close();
    }

    /**
     * Utilities returns a Thread, so it is cast; join waits at most 20 seconds, and the log is the
     * failure message so a tool still running shows what it did.
     */
    private static ToolThread finish(Thread thread) throws InterruptedException {
        thread.join(20000);
        ToolThread tool = (ToolThread) thread;
        assertFalse(tool.getLog().toString(), tool.isRunning());
        return tool;
    }

    /**
     * Names of all EngNote objects in the extent, without subclasses, sorted for a stable string.
     */
    private String extent() {
        TreeSet names = new TreeSet();
        for (Iterator i = pm.getExtent(EngNote.class, false).iterator(); i.hasNext();) {
            names.add(((EngNote) i.next()).getName());
        }
        return names.toString();
    }

    /**
     * Names from a query on rank 7; with the data from open this gives [alpha, gamma].
     */
    private String rankSeven() {
        TreeSet names = new TreeSet();
        Collection result = (Collection) pm.newQuery(EngNote.class, "rank == 7").execute();
        for (Iterator i = result.iterator(); i.hasNext();) {
            names.add(((EngNote) i.next()).getName());
        }
        return names.toString();
    }

    @Test
    public void exportWritesObjectsAndFieldValues() throws Exception {
        File xml = new File(dir, "out.xml");
        finish(Utilities.startExport(pm, xml.getPath()));
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(text, text.contains("type=\"testpc.EngNote\""));
        // (?s) lets .* cross line breaks, and \s* lets the exporter put white space around a
        // value.
        assertTrue(text, text.matches("(?s).*<name>\\s*alpha\\s*</name>.*"));
        assertTrue(text, text.matches("(?s).*<rank>\\s*8\\s*</rank>.*"));
        // The mark value must be written escaped as &lt;.
        assertTrue(text, text.matches("(?s).*<mark>\\s*&lt;\\s*</mark>.*"));
        // parse throws unless the export is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
    }

    @Test
    public void garbageCollectorDeletesOnlyUnreachableObjects() throws Exception {
        pm.currentTransaction().begin();
        // child is reachable only through root, which is bound by name; orphan is persistent but
        // neither bound nor referenced.
        EngLink root = new EngLink("root", new EngLink("child", null));
        EngLink orphan = new EngLink("orphan", null);
        pm.makePersistent(orphan);
        Utilities.bind(pm, root, "root");
        pm.currentTransaction().commit();
        // The id is read now, since the object is gone after the collection.
        long orphanId = ((OID) pm.getObjectId(orphan)).id;

        finish(Utilities.startGarbageCollector(pm));

        // Reopened, so the checks below go through a new manager.
        pm.close();
        pm = Utilities.getPersistenceManager(new File(dir, "test.odb").getCanonicalPath());
        // getObjectById with the bound name finds root, and its child survived; the three EngNote
        // objects are kept too, though none is bound.
        assertEquals("child", ((EngLink) pm.getObjectById("root")).getNext().getLabel());
        assertEquals("[alpha, beta, gamma]", extent());
        try {
            // "#" plus the numeric id looks an object up by id; a JDOException means it was
            // deleted.
            pm.getObjectById("#" + orphanId);
            fail();
        } catch (JDOException e) {
            // deleted
        }
    }

    @Test
    public void extentBuilderKeepsTheExtent() throws Exception {
        ToolThread tool = finish(Utilities.startExtentBuilder(pm, EngNote.class.getName()));
        // The log names each class the builder handled.
        assertTrue(tool.getLog().toString(), tool.getLog().contains(" + testpc.EngNote"));
        assertEquals("[alpha, beta, gamma]", extent());
    }

    @Test
    public void indexBuilderKeepsTheIndexEntries() throws Exception {
        assertEquals("[alpha, gamma]", rankSeven());
        ToolThread tool = finish(Utilities.startIndexBuilder(pm, EngNote.class.getName(), "rank"));
        // One index on rank is cleared and rebuilt, and the query gives the same names after.
        assertTrue(tool.getLog().toString(), tool.getLog().contains("1 index were found and cleared"));
        assertEquals("[alpha, gamma]", rankSeven());
    }

    @Test
    public void toolAskedToStopStops() throws Exception {
        ToolThread tool;
        // the collector waits for the engine session, which this thread holds until it asked to stop
        synchronized (((PMImpl) pm).getObjectManager().getStore()) {
            tool = (ToolThread) Utilities.startGarbageCollector(pm);
            // The stop is requested inside the synchronized block, before the collector can start
            // its work, so the log shows no deletions.
            tool.requestStop();
        }
        finish(tool);
        assertFalse(tool.getLog().toString(), tool.getLog().toString().contains("deleted"));
    }

    @Test
    public void toolErrorReachesThreadError() throws Exception {
        final IllegalStateException failure = new IllegalStateException("broken");
        // Probe exposes the protected error and status of TaskThread.
        Probe thread = new Probe();
        thread.runTask(new Task() {
            public void execute() {
                throw failure;
            }
        });
        finish(thread);
        // The exact Throwable the task threw is kept, the status is FAILED and the message is
        // written to the log.
        assertSame(failure, thread.error());
        assertEquals(ToolStatus.FAILED, thread.status());
        assertTrue(thread.getLog().toString().contains("broken"));
    }

    /** A task thread whose state the test reads. */
    private static final class Probe extends TaskThread {
        Throwable error() { return error; }
        int status() { return status; }
    }
}
