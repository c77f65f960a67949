/*
 * Covers the File menu life cycle of the Explorer window: creating and showing a new database file
 * at start, saving and discarding edits, the save prompt on close or when opening another file,
 * and reopening a closed file. Each test starts a window on a fresh temporary path through
 * Gui.start and makes GuiItem objects persistent to create unsaved changes. It then runs actions
 * on the event thread with queued dialog answers. Gui.messages collects each option pane's title
 * and text in order, so tests can check which prompts appeared.
 */
package com.fenvedex.client;

import static org.junit.Assert.*;

import com.fenvedex.queryform.assist.ClassBrowserPanel;

import java.io.File;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

import testpc.GuiItem;

/** The window starts and its File menu opens, saves, discards and closes a database. */
public class ExplorerFileTest {

    @After
    public void tearDown() throws Exception {
        Gui.stop();
    }

    @Test
    public void startWithNewFileCreatesAndShowsDatabase() throws Exception {
        File db = Gui.newDbFile();
        ExplorerWindow w = Gui.start(db.getPath());
        assertTrue(w.hasDatabase());
        // The file did not exist before start, because newDbFile deletes the temporary file it
        // creates, so the window must have created it.
        assertTrue(db.exists());
        JMenuBar bar = ExplorerWindow.getFrame().getJMenuBar();
        assertEquals("File", bar.getMenu(0).getText());
        assertTrue(bar.getMenuCount() >= 4);
        assertTrue(ExplorerWindow.getFrame().getTitle().endsWith(db.getPath()));
        assertNotNull(Gui.find(ExplorerWindow.getFrame().getContentPane(), ClassBrowserPanel.class));
        assertTrue(Gui.messages.isEmpty());
    }

    @Test
    public void discardSaveAndCloseWithChanges() throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        PersistenceManager pm = w.getDatabaseSession().getPersistenceManager();
        GuiItem item = new GuiItem("a", 1);
        pm.makePersistent(item);
        assertTrue(Gui.accepts(w.saveChangesAction));
        Gui.run(w.saveChangesAction);
        assertFalse(w.hasChanges());

        // The object id outlives the discard, so the instance can be fetched again and shown to
        // hold the saved count 1 rather than the discarded 2.
        Object oid = JDOHelper.getObjectId(item);
        item.setCount(2);
        Gui.run(w.discardChangesAction);
        assertFalse(w.hasChanges());
        // Discard reloads the classes, so the data is looked up again.
        item = (GuiItem) pm.getObjectById(oid, true);
        assertEquals(1, item.getCount());

        item.setCount(3);
        Gui.run(w.saveChangesAction);
        pm.refresh(item);
        assertEquals(3, item.getCount());

        item.setCount(4);
        // Cancel at the save prompt keeps the database open with count 4 still pending. The No
        // answer queued next then closes it without saving.
        Gui.answer(JOptionPane.CANCEL_OPTION);
        Gui.run(w.closeAction);
        assertTrue(w.hasDatabase());
        assertTrue(Gui.messages.get(0).contains("Save changes"));
        Gui.answer(JOptionPane.NO_OPTION);
        Gui.run(w.closeAction);
        assertFalse(w.hasDatabase());
    }

    @Test
    public void answeredSavePromptIsDisposed() throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        w.getDatabaseSession().getPersistenceManager().makePersistent(new GuiItem("p", 1));
        JDialog[] prompt = new JDialog[1];
        Gui.answer(d -> { prompt[0] = d; Gui.click(d, "Cancel"); });
        Gui.run(w.closeAction);
        assertTrue(w.hasDatabase());
        // After the handler clicks Cancel, the prompt must be disposed, not just hidden.
        assertFalse(prompt[0].isDisplayable());
    }

    @Test
    public void existingFileShowsEvaluationError() throws Exception {
        File db = Gui.newDbFile();
        ExplorerWindow w = Gui.start(db.getPath());
        Gui.run(w.closeAction);
        Thread.sleep(2500); // the store closes about a second after its release
        // Reopening the closed file must fail: no database stays open and the first message must
        // contain Evaluation Period Expired.
        Gui.onEdt(() -> w.openDatabase(db.getPath(), false, null, null, false));
        assertFalse(w.hasDatabase());
        assertTrue(Gui.messages.toString(), Gui.messages.get(0).contains("Evaluation Period Expired"));
    }

    @Test
    public void cancelAtSavePromptKeepsOpenDatabase() throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        Session before = w.getDatabaseSession();
        before.getPersistenceManager().makePersistent(new GuiItem("a", 1));
        File other = Gui.newDbFile();
        Gui.answer(JOptionPane.CANCEL_OPTION);
        boolean[] opened = new boolean[1];
        // Opening another file while changes are pending prompts first. Cancel makes openDatabase
        // return false, keeps the same session with its changes and never creates the other file.
        Gui.onEdt(() -> opened[0] = w.openDatabase(other.getPath(), false, null, null, false));
        assertFalse(opened[0]);
        assertSame(before, w.getDatabaseSession());
        assertTrue(w.hasChanges());
        assertFalse(other.exists());
    }
}
