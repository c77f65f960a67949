/*
 * Exercises the Explorer window's class tab, database tab, Edit menu actions and table and tree
 * editors against a freshly created database file. Each test calls startWith, which opens a new
 * temporary database through Gui.start, makes the given GuiItem objects persistent and runs the
 * save action, so the data is committed before any view opens. Views are opened on the event
 * thread through Gui.onEdt and then located by walking the desktop with Gui.find. extentTable also
 * makes the table the active view, so window actions such as copy, paste and save act on it.
 * tearDown closes the database and disposes the frame after every test.
 */
package com.fenvedex.client;

import static org.junit.Assert.*;

import com.fenvedex.editor.DateEditor;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.queryform.assist.ClassBrowserPanel;
import com.fenvedex.queryform.assist.QueryPanel;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.table.ObjectTable;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Test;

import testpc.GuiItem;

/** The class and database tabs, the Edit menu and the table editors on a new database. */
public class ExplorerEditTest {

    @After
    public void tearDown() throws Exception {
        // Gui.stop waits briefly, closes the database, disposes the frame and clears any unused
        // queued dialog answers so they cannot reach the next test's dialogs.
        Gui.stop();
    }

    /**
     * Items referenced from the given objects, such as the elements of an owner's items list,
     * become persistent with them by JDO reachability. The save leaves each test with committed
     * data and no pending changes.
     */
    private static ExplorerWindow startWith(GuiItem... items) throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        w.getDatabaseSession().getPersistenceManager().makePersistentAll(items);
        Gui.run(w.saveChangesAction);
        return w;
    }

    private static ObjectTable extentTable(ExplorerWindow w) {
        // Looks up the GuiItem class handle by its full name and casts it to UserClassMeta so an
        // extent view of that class can be opened.
        UserClassMeta meta = (UserClassMeta) w.getDatabaseSession().getStore().getHandleForName("testpc.GuiItem", false);
        Gui.onEdt(() -> w.openExtentView(meta, 1));
        ObjectTable table = Gui.find(w.getDesktop(), ObjectTable.class);
        // Activating the table routes window actions to it. Gui.find returns the first ObjectTable
        // found, so this relies on the extent view being the only table on the desktop.
        Gui.onEdt(() -> w.setActiveView(table));
        return table;
    }

    /**
     * Turns each element into its string form so tests can search class and root names with
     * indexOf and contains.
     */
    private static List<Object> items(ListModel m) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < m.getSize(); i++) list.add(m.getElementAt(i).toString());
        return list;
    }

    @Test
    public void classTabListsClassesAndFields() throws Exception {
        startWith(new GuiItem("c", 1));
        ClassBrowserPanel panel = Gui.find(ExplorerWindow.getFrame().getContentPane(), ClassBrowserPanel.class);
        JList classes = Gui.find(panel, JList.class);
        // An index of -1 means GuiItem is not listed; the assertion message then prints the whole
        // list.
        int index = items(classes.getModel()).indexOf("testpc.GuiItem");
        assertTrue(items(classes.getModel()).toString(), index >= 0);
        Gui.onEdt(() -> classes.setSelectedIndex(index));
        JTable fields = Gui.find(panel, JTable.class);
        List<Object> names = new ArrayList<Object>();
        // Column 1 of the fields table holds the field names; all four GuiItem fields must be
        // present, in any order.
        for (int r = 0; r < fields.getRowCount(); r++) names.add(fields.getValueAt(r, 1));
        assertTrue(names.toString(), names.containsAll(Arrays.asList("name", "count", "ref", "items")));
    }

    @Test
    public void createRootFromEditMenu() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("r", 1));
        // When the create-root dialog shows, this handler runs on the event thread: it enters
        // root1 as the name, selects the tree row labelled testpc.* and clicks OK.
        Gui.answer(d -> {
            Gui.find(d, JTextField.class).setText("root1");
            JTree tree = Gui.find(d, JTree.class);
            for (int r = 0; r < tree.getRowCount(); r++)
                if ("testpc.*".equals(tree.getPathForRow(r).getLastPathComponent().toString())) tree.setSelectionRow(r);
            Gui.click(d, "OK");
        });
        // Checked first because Gui.run skips an action that is not accepted, and the queued
        // handler would then be left for some later dialog.
        assertTrue(Gui.accepts(w.createRootAction));
        Gui.run(w.createRootAction);
        QueryPanel dbTab = Gui.find(ExplorerWindow.getFrame().getContentPane(), QueryPanel.class);
        // The new root already shows in the database tab's list before saving; after the save,
        // getRootObject must return the persisted GuiItem.
        assertTrue(items(Gui.find(dbTab, JList.class).getModel()).contains("root1"));
        Gui.run(w.saveChangesAction);
        assertTrue(w.getRootObject("root1") instanceof GuiItem);
    }

    @Test
    public void tableEditIsSavedAndBadTextIsRefused() throws Exception {
        GuiItem item = new GuiItem("e", 1);
        ExplorerWindow w = startWith(item);
        PersistenceManager pm = w.getDatabaseSession().getPersistenceManager();
        JTable table = extentTable(w);
        int col = table.getColumnModel().getColumnIndex("count");
        // The value is written through the table model. Saving and then refreshing from the store
        // shows that 7 reached the database, not just the cached object.
        Gui.onEdt(() -> table.setValueAt(Integer.valueOf(7), 0, col));
        Gui.run(w.saveChangesAction);
        pm.refresh(item);
        assertEquals(7, item.getCount());

        // A one-element array lets the event-thread lambda hand its result back to the test
        // thread.
        boolean[] stopped = new boolean[1];
        Gui.onEdt(() -> {
            // The text x cannot be parsed as the integer count, so stopCellEditing must refuse it
            // and return false.
            table.editCellAt(0, col);
            ((JTextField) table.getEditorComponent()).setText("x");
            stopped[0] = table.getCellEditor().stopCellEditing();
        });
        assertFalse(stopped[0]);
        // No pending changes means the refused text marked nothing dirty after the earlier save.
        assertFalse(w.hasChanges());
    }

    @Test
    public void focusedCollectionStaysAfterRefresh() throws Exception {
        GuiItem owner = new GuiItem("o", 1);
        // The owner starts with two elements in its items collection, both saved along with it.
        owner.getItems().add(new GuiItem("i1", 2));
        owner.getItems().add(new GuiItem("i2", 3));
        ExplorerWindow w = startWith(owner);
        Gui.onEdt(() -> w.openView(owner, "o", 1, null));
        ObjectTable table = Gui.find(w.getDesktop(), ObjectTable.class);
        int col = table.getColumnModel().getColumnIndex("items");
        Gui.onEdt(() -> {
            w.setActiveView(table);
            // With the owner's items cell selected, focusSelectionAction makes the table show the
            // collection's two elements. refreshDataAction must keep that focused collection, so
            // the row count stays 2.
            table.changeSelection(0, col, false, false);
        });
        Gui.run(w.focusSelectionAction);
        assertEquals(2, table.getRowCount());
        Gui.run(w.refreshDataAction);
        assertEquals(2, table.getRowCount());
    }

    @Test
    public void pastedReferenceIsSaved() throws Exception {
        GuiItem a = new GuiItem("a", 1), b = new GuiItem("b", 2);
        ExplorerWindow w = startWith(a, b);
        ObjectTable table = extentTable(w);
        int name = table.getColumnModel().getColumnIndex("name"), ref = table.getColumnModel().getColumnIndex("ref");
        // Extent row order is not fixed, so a's row is found by its name. If row 0's name contains
        // a, then a is row 0 and b is row 1; otherwise it is the reverse.
        int rowA = table.getValueAt(0, name).toString().contains("a") ? 0 : 1;
        Gui.onEdt(() -> {
            // Anchors at column 0 of b's row and extends to the last column, selecting b's whole
            // row so that copy takes the object b.
            table.changeSelection(1 - rowA, 0, false, false);
            table.changeSelection(1 - rowA, table.getColumnCount() - 1, false, true);
        });
        Gui.run(w.copyAction);
        // Pasting into a's ref cell must be enabled, and it stores the copied b in a.ref.
        Gui.onEdt(() -> table.changeSelection(rowA, ref, false, false));
        assertTrue(Gui.accepts(w.pasteAction));
        Gui.run(w.pasteAction);
        Gui.run(w.saveChangesAction);
        // refresh reloads a from the store. assertSame holds because one persistence manager
        // returns the same cached instance of b.
        w.getDatabaseSession().getPersistenceManager().refresh(a);
        assertSame(b, a.getRef());
    }

    @Test
    public void tableActionsFollowRowChangeInSameColumn() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("s1", 1), new GuiItem("s2", 2));
        ObjectTable table = extentTable(w);
        int col = table.getColumnModel().getColumnIndex("count");
        Object[] picked = new Object[2];
        Gui.onEdt(() -> {
            table.changeSelection(0, col, false, false);
            // getSelectedItems must follow a row change even when the column stays the same:
            // picked[0] is row 0's count cell and picked[1] is row 1's.
            picked[0] = table.getAction().getSelectedItems()[0];
            table.changeSelection(1, col, false, false);
            picked[1] = table.getAction().getSelectedItems()[0];
        });
        assertSame(table.getValueAt(0, col), picked[0]);
        assertSame(table.getValueAt(1, col), picked[1]);
    }

    @Test
    public void movedRowNumberColumnStillSelectsWholeRows() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("m1", 1));
        ObjectTable table = extentTable(w);
        int[][] picked = new int[2][];
        Gui.onEdt(() -> {
            int last = table.getColumnCount() - 1;
            // Moves the first view column to the end. Selecting a data cell at the new view column
            // 0 picks one column, while selecting the moved column at the last position must still
            // pick every column.
            table.getColumnModel().moveColumn(0, last);
            table.changeSelection(0, 0, false, false);
            picked[0] = table.getSelectedColumns();
            table.changeSelection(0, last, false, false);
            picked[1] = table.getSelectedColumns();
        });
        assertEquals(1, picked[0].length);
        assertEquals(table.getColumnCount(), picked[1].length);
    }

    @Test
    public void typedSymbolOpensTreeEditorButEscapeDoesNot() throws Exception {
        GuiItem item = new GuiItem("k", 1);
        ExplorerWindow w = startWith(item);
        Gui.onEdt(() -> w.openView(item, "k", 2, null));
        JTree tree = Gui.find(w.getDesktop(), com.fenvedex.ui.table.ObjectTree.class);
        boolean[] editing = new boolean[2];
        Gui.onEdt(() -> {
            for (int r = 0; r < tree.getRowCount(); r++) tree.expandRow(r);
            // Selects the row whose node label is count; the cast requires every tree node to be a
            // Delegate.
            for (int r = 0; r < tree.getRowCount(); r++)
                if (((com.fenvedex.cache2.Delegate) tree.getPathForRow(r).getLastPathComponent()).getLabel().equals("count"))
                    tree.setSelectionRow(r);
            // A typed escape character must not start editing, while a typed ( must open the
            // tree's cell editor on the selected count row.
            tree.dispatchEvent(new java.awt.event.KeyEvent(tree, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                java.awt.event.KeyEvent.VK_UNDEFINED, (char) 27));
            editing[0] = tree.isEditing();
            tree.dispatchEvent(new java.awt.event.KeyEvent(tree, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                java.awt.event.KeyEvent.VK_UNDEFINED, '('));
            editing[1] = tree.isEditing();
        });
        assertFalse(editing[0]);
        assertTrue(editing[1]);
    }

    @Test
    public void mapIsShownInTable() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("m", 1));
        java.util.Map<String, Integer> map = new java.util.HashMap<String, Integer>();
        map.put("a", 1);
        map.put("b", 2);
        // A plain, non-persistent HashMap can be opened too; its two entries become two table
        // rows.
        Gui.onEdt(() -> w.openView(map, "m", 1, null));
        ObjectTable table = Gui.find(w.getDesktop(), ObjectTable.class);
        assertNotNull(table);
        assertEquals(2, table.getRowCount());
    }

    @Test
    public void tableRowsFitTheTableFonts() throws Exception {
        ExplorerWindow w = startWith(new GuiItem("h", 1));
        // Enlarges the simple-fields font to 40 points before the table is built; the row height
        // must then be at least that font's line height.
        ViewStyle style = DisplaySettings.getInstance().getSimpleFieldsStyle(true);
        Font old = style.getFont();
        style.setFont(old.deriveFont(40f));
        try {
            ObjectTable table = extentTable(w);
            assertTrue(table.getRowHeight() >= table.getFontMetrics(style.getFont()).getHeight());
        } finally {
            // Restores the shared settings object even when the assertion fails, so later tests
            // see the old font.
            style.setFont(old);
        }
    }

    @Test
    public void dateEditorKeepsTheChosenMonth() throws Exception {
        startWith(new GuiItem("d", 1));
        // startWith only brings the window up; the editor itself is built directly with a null
        // argument.
        DateEditor editor = new DateEditor(null);
        Calendar c = Calendar.getInstance();
        c.set(2023, Calendar.JANUARY, 31);
        editor.setValue(c.getTime());
        // The month combo is inside the private panel field, reached by reflection.
        java.lang.reflect.Field panel = DateEditor.class.getDeclaredField("panel");
        panel.setAccessible(true);
        // The combo index is used as the Calendar month constant, so index Calendar.APRIL selects
        // April.
        Gui.find((JPanel) panel.get(editor), JComboBox.class).setSelectedIndex(Calendar.APRIL);
        c.setTime((Date) editor.getCellEditorValue());
        assertEquals(Calendar.APRIL, c.get(Calendar.MONTH));
        // January 31 moved to April, which has 30 days, must become April 30 rather than rolling
        // over into May.
        assertEquals(30, c.get(Calendar.DAY_OF_MONTH));
    }
}
