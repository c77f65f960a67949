/*
 * Drives the Explorer window's query form and class tab through Swing on a new database of three
 * QueryPerson objects, rebuilt for each test. onEdt runs each UI step synchronously on the event
 * thread and rethrows its exception on the test thread. all and find locate components by type in
 * the frame's tree. find takes the first depth-first match, so the component chosen depends on the
 * layout. Tests fill in the form, press Execute and read results from label colors, the result
 * tree or the store's class metadata.
 */
package com.fenvedex.queryform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvedex.cache2.Delegate;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.explorer.ui.ExplorerTabs;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.query.op.MemberEntry;
import com.fenvedex.queryform.assist.ClassBrowserPanel;
import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.query.model.OrderingTable;
import com.fenvedex.ui.query.model.ValueTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testpc.QueryPerson;

/**
 * Runs the query form and the class tab of the Explorer window on a new database holding three
 * persons.
 */
public class QueryFormTest {

    /**
     * Set by open() on the event thread, then used by the helpers and the tests.
     */
    private QueryFormPanel form;
    private JTextField filter;

    /**
     * Unlike Runnable, Task may throw checked exceptions, so UI steps can be written as lambdas.
     */
    interface Task { void run() throws Exception; }

    /**
     * invokeAndWait blocks until the task finishes. An exception is stored in the array, which the
     * inner class can write to, and is thrown again here on the caller's thread.
     */
    static void onEdt(final Task task) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try { task.run(); } catch (Exception e) { failure[0] = e; }
            }
        });
        if (failure[0] != null)
            throw failure[0];
    }

    /** All components of the type in the tree, depth first. */
    static <T> List<T> all(Container c, Class<T> type, List<T> list) {
        // A matching child is added before its own descendants are searched, which gives
        // depth-first order.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                list.add(type.cast(child));
            if (child instanceof Container)
                all((Container) child, type, list);
        }
        return list;
    }

    static <T> T find(Container c, Class<T> type) {
        // Takes the first match. If nothing matches, get(0) throws IndexOutOfBoundsException.
        return all(c, type, new ArrayList<T>()).get(0);
    }

    @Before
    public void open() throws Exception {
        // Points user.home at a new empty directory for each test, so code that reads that
        // property does not touch the real home.
        System.setProperty("user.home", Files.createTempDirectory("queryform-home").toString());
        final File db = File.createTempFile("queryform", ".odb");
        db.delete();
        db.deleteOnExit();
        onEdt(() -> {
            // The window is built with the new file's path, and the tests then reach it through
            // the static instance.
            new ExplorerWindow(new String[] { db.getPath() });
            Session session = ExplorerWindow.instance.getDatabaseSession();
            // Stored in the order Carl, Bob, Anna, so that the ordering test does not pass just by
            // following insertion order.
            session.getPersistenceManager().makePersistent(new QueryPerson("Carl", 40));
            session.getPersistenceManager().makePersistent(new QueryPerson("Bob", 20));
            session.getPersistenceManager().makePersistent(new QueryPerson("Anna", 30));
            session.commit();
            ExplorerWindow.instance.switchView(15);
            form = find(ExplorerWindow.getFrame(), QueryFormPanel.class);
            find(ExplorerWindow.getFrame(), ExplorerTabs.class).setSelectedComponent(form);
            // The filter is the first text field found in the form.
            filter = find(form, JTextField.class);
        });
    }

    @After
    public void close() throws Exception {
        onEdt(() -> {
            // Closes the database before disposing of the frame, so each test starts from a new
            // window and file.
            ExplorerWindow.instance.closeDatabase(true);
            ExplorerWindow.getFrame().dispose();
        });
    }

    private void execute(String filterText) throws Exception {
        onEdt(() -> {
            filter.setText(filterText);
            // Clicks every button labelled "Execute" after setting the filter text.
            for (AbstractButton b : all(form, AbstractButton.class, new ArrayList<AbstractButton>()))
                if ("Execute".equals(b.getText()))
                    b.doClick();
        });
    }

    private String resultText(Color color) {
        // Returns the first non-empty label in the given foreground color, or null. The tests read
        // black for results and red for errors.
        for (JLabel label : all(form, JLabel.class, new ArrayList<JLabel>()))
            if (color.equals(label.getForeground()) && label.getText().length() > 0)
                return label.getText();
        return null;
    }

    @Test
    public void filterWithParameterShowsMatchesInOrder() throws Exception {
        onEdt(() -> {
            // Row 0 of the parameter table takes the type, the name and the value in columns 0, 1
            // and 2.
            JTable parameters = find(find(form, ValueTable.class), JTable.class);
            parameters.setValueAt("int", 0, 0);
            parameters.setValueAt("minAge", 0, 1);
            parameters.setValueAt(Integer.valueOf(25), 0, 2);
            find(find(form, OrderingTable.class), JTable.class).setValueAt("name ascending", 0, 0);
        });
        // Ages are 40, 20 and 30, so age > 25 matches Carl and Anna, and name ascending puts Anna
        // first.
        execute("age > minAge");
        // The label text doubles as the failure message, so a wrong result shows what was
        // displayed.
        assertTrue(resultText(Color.black), resultText(Color.black).startsWith("Result Size: 2 "));
        List<String> names = new ArrayList<String>();
        onEdt(() -> {
            // Each root child of the result tree wraps a QueryPerson in a Delegate.
            TreeModel result = find(ExplorerWindow.instance.getDesktop(), JTree.class).getModel();
            for (int i = 0; i < result.getChildCount(result.getRoot()); i++)
                names.add(((QueryPerson) ((Delegate) result.getChild(result.getRoot(), i)).getValue()).getName());
        });
        assertEquals("[Anna, Carl]", names.toString());
    }

    @Test
    public void errorsAreShownAtTheirPosition() throws Exception {
        // In "age > > 3" the second '>' is at index 6. The caret must be moved to that position.
        execute("age > > 3");
        assertEquals("Unexpected '>'", resultText(Color.red));
        assertEquals(6, filter.getCaretPosition());
        execute("salary > 3");
        assertEquals("Unknown identifier 'salary'", resultText(Color.red));
    }

    private static void focus(final Component c) throws Exception {
        // Tries at most 50 times, 100 ms apart, and returns without failing if focus never
        // arrives.
        for (int i = 0; i < 50 && !c.isFocusOwner(); i++) {
            // Without a window manager the frame is not activated again after a dialog closes
            onEdt(() -> {
                ExplorerWindow.getFrame().toFront();
                c.requestFocus();
            });
            Thread.sleep(100);
        }
    }

    @Test
    public void suggestionsOfferTheCandidateClassFields() throws Exception {
        focus(filter);
        final List<String> names = new ArrayList<String>();
        onEdt(() -> {
            // The typed word after && is "a". The suggestion list must offer age and leave out
            // name.
            filter.setText("name == 'x' && a");
            ListModel suggestions = find(form, JList.class).getModel();
            for (int i = 0; i < suggestions.getSize(); i++)
                names.add(((MemberEntry) suggestions.getElementAt(i)).getName());
        });
        assertTrue(names.toString(), names.contains("age"));
        assertTrue(names.toString(), !names.contains("name"));
    }

    /** Runs Rename (Edit menu) on the focused view, answering its input dialog. */
    private static void rename(final Component view, final String newName) throws Exception {
        focus(view);
        // A background thread polls up to 100 times, 100 ms apart, for a showing dialog. It must
        // start before the action, because the modal dialog keeps onEdt blocked until it is
        // answered.
        new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JOptionPane pane = find((JDialog) w, JOptionPane.class);
                        // Answers through invokeLater, which the modal dialog's own event loop
                        // processes while the action is still waiting.
                        SwingUtilities.invokeLater(() -> {
                            pane.setInputValue(newName);
                            pane.setValue(JOptionPane.OK_OPTION);
                        });
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }).start();
        CommandAction action = ExplorerWindow.instance.renameAction;
        // Invokes the rename action directly on the event thread. Which object it renames depends
        // on the view that focus() put in focus.
        onEdt(() -> action.actionPerformed(new ActionEvent(action, 0, action.getName())));
    }

    /** Selects the class in the class tab, and the field in its field table. */
    private static JTable select(final ClassBrowserPanel tab, final String className, final String field) throws Exception {
        final JList classes = find(tab, JList.class);
        onEdt(() -> {
            // Selects the list row whose toString equals the class name. Column 1 of the field
            // table holds the field name.
            for (int i = 0; i < classes.getModel().getSize(); i++)
                if (className.equals(classes.getModel().getElementAt(i).toString()))
                    classes.setSelectedIndex(i);
            JTable fields = find(tab, JTable.class);
            for (int r = 0; r < fields.getRowCount(); r++)
                if (field.equals(fields.getValueAt(r, 1)))
                    fields.setRowSelectionInterval(r, r);
        });
        // Looks the field table up again after the selection, and returns it so rename can focus
        // it.
        return find(tab, JTable.class);
    }

    @Test
    public void classTabRenamesClassAndField() throws Exception {
        final ClassBrowserPanel tab = find(ExplorerWindow.getFrame(), ClassBrowserPanel.class);
        onEdt(() -> find(ExplorerWindow.getFrame(), ExplorerTabs.class).setSelectedComponent(tab));
        // The first rename focuses the class list and renames the class. The second selects the
        // renamed class, focuses its field table and renames age to years.
        select(tab, "testpc.QueryPerson", "age");
        rename(find(tab, JList.class), "testpc.RenamedPerson");
        rename(select(tab, "testpc.RenamedPerson", "age"), "years");
        // Reads the class metadata from the store by its new name, so the check covers what was
        // stored and not only what the table shows.
        UserClassMeta meta = (UserClassMeta) ExplorerWindow.instance.getDatabaseSession().getStore()
                .getHandleForName("testpc.RenamedPerson", false);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < meta.localFieldCount(); i++)
            names.add(meta.getLocalField(i).getName());
        assertTrue(names.toString(), names.contains("years") && !names.contains("age"));
    }
}
